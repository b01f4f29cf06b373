/*
 * Recovers a forgotten password in two steps. onUserSearchButtonClick reads a username and starts
 * GetAccountInfoTask, which posts it to the backend, fills the shared accountInfo from the first
 * JSON record and sets userFound; its onPostExecute then shows the secret question.
 * onSubmitSecretAnswerForPassword goes ahead only when userFound is true and the typed answer
 * equals accountInfo.secretAnswer. It then starts SendEmailTask, which hands the stored password
 * and the account's email to GMailSender.sendMail, and finishes the activity. LANGUAGE comes from
 * the intent, is flipped by the translate button, and picks English or Spanish text throughout.
 */
package com.talrivo.talrivo.talrivo;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity
{
	/**
	 * Anything other than "ENGLISH" is treated as Spanish in the messages.
	 */
	String LANGUAGE;
	TextView secretQuestionTextView;
	EditText secretAnswerText;
	EditText enterUserNameTextBox;
	TextView enterUserNameLabel;
	TextView secretAnswerLabel;
	TextView secretQuestionLabel;
	Button searchButton;
	Button submitButton;
	Button translateButton;
	/**
	 * The last name searched for; GetAccountInfoTask reads it on its worker thread.
	 */
	private String USERNAME;
	private String partialPassword;
	/**
	 * Gates answer submission. The search handler and the task constructor reset it to false, and
	 * it becomes true only after a full record has been parsed.
	 */
	private boolean userFound = false;
	private boolean attemptFailed = false;
	String EMAIL;
	boolean completed = false;
	/**
	 * Replaced by a fresh object in GetAccountInfoTask.onPreExecute and filled in the background,
	 * so it is complete only while userFound is true.
	 */
	AccountInfo accountInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		USERNAME = "";
		LANGUAGE = this.getIntent().getStringExtra("LANGUAGE");
		searchButton = findViewById(R.id.userSearchButton);
		enterUserNameTextBox = findViewById(R.id.enterUserNameTextBox);
		enterUserNameLabel = findViewById(R.id.enterUserNameLabel);
		secretAnswerText = findViewById(R.id.secretAnswerText);
		secretQuestionTextView = findViewById(R.id.secretQuestionText);
		secretAnswerLabel = findViewById(R.id.secretAnswerLabel);
		submitButton = findViewById(R.id.submitSecretAnswerButton);
		secretQuestionLabel = findViewById(R.id.secretQuestionLabel);
		translateButton = findViewById(R.id.translateButton);

		// The English case leaves the layout's own texts in place; only Spanish relabels the
		// views.
		switch(LANGUAGE)
		{
			case "ENGLISH":
				break;
			case "SPANISH":
				enterUserNameLabel.setText("Escribes Nombre De Usuario");
				searchButton.setText("BUSCAR");
				enterUserNameTextBox.setHint("Escribes nombre de usuario aqui");
				secretAnswerLabel.setText("Escribes Tu Respuesta Secreta");
				secretAnswerText.setHint("Escribes respuesta aqui");
				submitButton.setText("ENTREGAR");
				secretQuestionLabel.setText("Pregunta Secreta");
				break;
		}

	}

	/**
	 * The Spanish texts here match the ones in onCreate, and the English texts appear only here; a
	 * change to either set must be copied to the other.
	 */
	public void onTranslateButtonClick(View v)
	{
		switch(LANGUAGE)
		{
			case "ENGLISH":
				LANGUAGE = "SPANISH";
				enterUserNameLabel.setText("Escribes Nombre De Usuario");
				searchButton.setText("BUSCAR");
				enterUserNameTextBox.setHint("Escribes nombre de usuario aqui");
				secretAnswerLabel.setText("Escribes Tu Respuesta Secreta");
				secretAnswerText.setHint("Escribes respuesta aqui");
				submitButton.setText("ENTREGAR");
				secretQuestionLabel.setText("Pregunta Secreta");
				translateButton.setText("IN ENGLISH");
				break;
			case "SPANISH":
				LANGUAGE = "ENGLISH";
				enterUserNameLabel.setText("Enter Username");
				searchButton.setText("SEARCH");
				enterUserNameTextBox.setHint("Enter username here");
				secretAnswerLabel.setText("Enter Your Secret Answer");
				secretAnswerText.setHint("Enter secret answer here");
				submitButton.setText("SUBMIT");
				secretQuestionLabel.setText("Secret Question");
				translateButton.setText("EN ESPANOL");
				break;
		}
	}

	public void onSubmitSecretAnswerForPassword(View v)
	{
		// userFound is tested first, so accountInfo is never read before a search has filled it.
		// The answer must match the stored one exactly, case included.
		if(userFound && secretAnswerText.getText().toString().equals(accountInfo.secretAnswer))
		{
			String toastMessage = LANGUAGE.equals("ENGLISH") ? "Your password is being emailed to: " : "La contrasena tuya fue mandado a: ";
			Toast.makeText(this, toastMessage+accountInfo.email.toString(),Toast.LENGTH_LONG).show();
			// The task reads accountInfo and LANGUAGE from this activity after the finish() below
			// has closed the screen.
			new SendEmailTask().execute();
			finish(); // go back to login screen
		}
		else
		{
			if(userFound)
			{
				String toastMessage = LANGUAGE.equals("ENGLISH") ? "Incorrect response. Try again." : "Respuesta incorrecto. Preubes otra ves.";
				Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
			}
			else
			{
				String toastMessage = LANGUAGE.equals("ENGLISH") ? "Locate user first" : "Encuentras usuario primero";
				Toast.makeText(this, toastMessage , Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void onUserSearchButtonClick(View v)
	{
		/*
			This method handles the username search to find secret question and get email and password for the user
		 */

		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard using the window token of the focused view.
		inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		USERNAME = enterUserNameTextBox.getText().toString();
		// Reset before searching, so a match from an earlier search cannot let an answer through
		// while the new search is pending.
		userFound = false;
		if(USERNAME.equals(""))
		{
			Toast.makeText(this,LANGUAGE.equals("ENGLISH") ? "Enter your username" : "Entragas tu nombre de usuario",Toast.LENGTH_SHORT).show();
		}
        else // search for user
		{
			new GetAccountInfoTask(this).execute();
		}
	}

	class GetAccountInfoTask extends AsyncTask<Void,Void,Void>
	{
        Activity activity;
		public GetAccountInfoTask(Context context)
		{
			activity = (Activity)context;
			// The constructor runs on the UI thread and clears userFound again before the task
			// starts.
			userFound = false;
		}
		@Override
		protected void onPreExecute()
		{
			accountInfo = null;
			accountInfo = new AccountInfo();
		}
		@Override
		protected Void doInBackground(Void... params)
		{
			// Locking on the activity runs the request sections of tasks started from it one at a
			// time.
			synchronized(activity)
			{
				HttpURLConnection httpURLConnection = null;
				try
				{
					URL url = new URL("https://backend.example/MM/get_account_info.php");
					httpURLConnection = (HttpURLConnection) url.openConnection();
					httpURLConnection.setRequestMethod("POST");
					httpURLConnection.setDoOutput(true);
					httpURLConnection.setDoInput(true);
					OutputStream outputStream = httpURLConnection.getOutputStream();
					BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
					// Unlike the login request, the username is sent without doubling single
					// quotes.
					String postData = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(USERNAME, "UTF-8");
					bufferedWriter.write(postData);
					bufferedWriter.flush();
					bufferedWriter.close();
					outputStream.close();
					InputStream data = httpURLConnection.getInputStream();
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(data, "iso-8859-1"));
					String result = "";
					String line = "";
					while ((line = bufferedReader.readLine()) != null)
					{
						// Lines that are the literal text "null" are dropped. A reply of just null
						// therefore leaves result empty, the JSON parse below throws, and the
						// search is reported as user not found.
						if(!line.equals("null") && !line.equals(null))
							result += line;
					}
					bufferedReader.close();
					data.close();
					httpURLConnection.disconnect();

					// Expects an "info" array whose first object has all eleven string fields. Any
					// missing key throws and leaves userFound false.
					JSONObject resultSet = new JSONObject(result);
					JSONArray array = resultSet.getJSONArray("info");
					JSONObject userData = array.getJSONObject(0);
					accountInfo.firstName = userData.getString("firstName");
					accountInfo.lastName = userData.getString("lastName");
					accountInfo.email = userData.getString("email");
					accountInfo.city = userData.getString("city");
					accountInfo.age = userData.getString("age");
					accountInfo.sex = userData.getString("sex");
					accountInfo.username = userData.getString("username");
					accountInfo.password = userData.getString("password");
					accountInfo.secretQuestion = userData.getString("secretQuestion");
					accountInfo.secretAnswer = userData.getString("secretAnswer");
					accountInfo.about = userData.getString("about");
					userFound = true;
				}
				catch(Exception ex)
				{
					ex.getMessage();
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							String message = LANGUAGE.equals("ENGLISH") ? "User not found" : "Usuario no encontrado";
							Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
							userFound = false;
						}
					});
				}
				finally
				{
					if(httpURLConnection != null)
						httpURLConnection.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// The question is shown only on success, because failures were already reported from
			// doInBackground.
			if(userFound)
			{
				secretQuestionTextView.setText(accountInfo.secretQuestion.toString());
				String message = LANGUAGE.equals("ENGLISH") ? "User found" : "Usuario encontrado";
				Toast.makeText(activity,message,Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Builds the subject and body in the current LANGUAGE and sends them, with the stored password
	 * and the account email, through GMailSender.sendMail. Any exception is shown as an error
	 * toast on the UI thread.
	 */
	class SendEmailTask extends AsyncTask<Void,Void,Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				String subject;
				String emailBody;

				// LANGUAGE is read at send time, after the activity has finished.
				if(LANGUAGE.equals("ENGLISH"))
				{
					subject = "Mexican Meet Password Reminder";
					emailBody = "Your password is: ";
				}
				else
				{
					subject = "Mexican Meet Recordatorio de Contrasena";
					emailBody =	"Tu contrasena es: ";
				}
				new GMailSender("sender@mail.example","YOUR_MAIL_PASSWORD").sendMail(subject,emailBody+accountInfo.password,"sender@mail.example",accountInfo.email);
			}
			catch(Exception ex)
			{
				ex.getMessage();
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(getApplicationContext(), LANGUAGE.equals("ENGLISH") ? "Error sending email" : "Error mandando correo", Toast.LENGTH_LONG).show();
					}
				});
			}
			return null;
		}
	}
}
