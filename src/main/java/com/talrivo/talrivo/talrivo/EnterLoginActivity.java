/*
 * Runs the two-language login screen. onCreate reads English or Spanish from the LANGUAGE extra
 * and labels the views. onLoginClick checks that both fields are filled and starts LoginTask,
 * which posts the credentials on a worker thread and fetches the stored user record.
 * LoginTask.onPostExecute compares that record with what was typed; on a match it opens
 * MainMenuActivity, starts TrackLoginAction to post a login timestamp, and finishes. The progress
 * dialog opened in onLoginClick is shared state, dismissed in the connection-failure, match and
 * mismatch branches. The STARTUP extra decides whether onResume clears the fields and shows the
 * logged-out toast.
 */
package com.talrivo.talrivo.talrivo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnterLoginActivity extends AppCompatActivity
{

	/**
	 * Holds "ENGLISH" or "SPANISH". The switches here handle only these two values, and the
	 * message code treats anything other than "ENGLISH" as Spanish.
	 */
	String LANGUAGE = "";
	String USERNAME = "";
	/**
	 * Set from the text boxes in onLoginClick, then read by LoginTask on its worker thread and by
	 * TrackLoginAction, so it must be filled before either one starts.
	 */
	String loginName;
	String password;
	boolean passwordMatch;
	boolean userExists;
	EditText loginNameTextBox;
	EditText passwordTextBox;
	Button loginSubmitButton;
	Button forgotPasswordButton;
	Button translateButton;
	TextView loginNameLabel;
	TextView loginPasswordLabel;
	String STARTUP = ""; // there is special behavior when the activity is created at start-up
	public static boolean success;
	Activity activity;

	/**
	 * Opened in onLoginClick before validation; the validation failures and the LoginTask result
	 * branches are what dismiss it.
	 */
	private ProgressDialog progDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_login);
		LANGUAGE = getIntent().getStringExtra("LANGUAGE");
		// An empty extra counts as English, so the switch below sets the English labels.
		if(LANGUAGE.equals(""))
			LANGUAGE = "ENGLISH";
		// onResume compares this with the exact text "startup", and onPostExecute resets it to
		// empty after a successful login.
		STARTUP = getIntent().getStringExtra("STARTUP");
		loginSubmitButton = findViewById(R.id.loginSubmitButton);
		forgotPasswordButton = findViewById(R.id.forgotPasswordButton);
		translateButton = findViewById(R.id.translateButton);
		loginNameTextBox = findViewById(R.id.loginNameTextBox);
		passwordTextBox = findViewById(R.id.loginPasswordTextBox);
		loginNameLabel = findViewById(R.id.loginNameLabel);
		loginPasswordLabel = findViewById(R.id.loginPasswordLabel);

		loginNameTextBox.setMaxLines(1);
		passwordTextBox.setMaxLines(1);

		// While a field has focus, its label is tinted with colorPrimaryDark; when focus leaves,
		// the label returns to black.
		loginNameTextBox.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
					loginNameLabel.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
				else
					loginNameLabel.setTextColor(Color.BLACK);
			}
		});
		passwordTextBox.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
					loginPasswordLabel.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
				else
					loginPasswordLabel.setTextColor(Color.BLACK);
			}
		});
		// Labels are set only for the two known languages; any other value leaves the layout's own
		// text in place.
		switch(LANGUAGE)
		{
			case "ENGLISH":
				loginNameLabel.setText("Username:");
				loginPasswordLabel.setText("Password:");
				loginSubmitButton.setText("LOGIN");
				forgotPasswordButton.setText("FORGOT PASSWORD");
				translateButton.setText("EN ESPANOL");
				break;
			case "SPANISH":
				loginNameLabel.setText("Nombre\nde usuario:");
				loginPasswordLabel.setText("Contrasena:");
				loginSubmitButton.setText("ENVIAR");
				forgotPasswordButton.setText("OLVIDE CONTRASENA");
				translateButton.setText("IN ENGLISH");
				break;

		}
	}

	/**
	 * Flips LANGUAGE and relabels the same five views. These texts duplicate the ones in onCreate,
	 * so a change to one must be copied to the other.
	 */
	public void onTranslateButtonClick(View v)
	{
		switch(LANGUAGE)
		{
			case "ENGLISH":
				LANGUAGE = "SPANISH";
				loginNameLabel.setText("Nombre\nde usuario:");
				loginPasswordLabel.setText("Contrasena:");
				loginSubmitButton.setText("ENVIAR");
				forgotPasswordButton.setText("OLVIDE CONTRASENA");
				translateButton.setText("IN ENGLISH");
				break;
			case "SPANISH":
				LANGUAGE = "ENGLISH";
				loginNameLabel.setText("Username:");
				loginPasswordLabel.setText("Password:");
				loginSubmitButton.setText("LOGIN");
				forgotPasswordButton.setText("FORGOT PASSWORD");
				translateButton.setText("EN ESPANOL");
				break;
		}
	}

	/**
	 * Passes the current LANGUAGE on, because ForgotPasswordActivity switches on this extra to
	 * pick its texts.
	 */
	public void forgotPasswordButtonClick(View v)
	{
		Intent intent = new Intent(this,ForgotPasswordActivity.class);
		intent.putExtra("LANGUAGE",LANGUAGE);
		startActivity(intent);
	}

	/**
	 * Re-enables the submit button each time the screen comes back to the foreground. Unless the
	 * activity was launched with STARTUP set to "startup", both fields are cleared and a
	 * logged-out toast is shown.
	 */
	@Override
	protected void onResume()
	{
		loginSubmitButton.setEnabled(true);
		try
		{
			super.onResume();
			if(!STARTUP.equals("startup")) // not opened at start-up, so the user has logged out
			{
				Toast.makeText(this, "You are logged out.", Toast.LENGTH_LONG).show();
				loginNameTextBox.setText("");
				passwordTextBox.setText("");
			}
		}
		catch(Exception ex)
		{
			ex.getMessage();
		}
	}

	/**
	 * The dialog is shown before the fields are checked, so each validation failure below must
	 * dismiss it. The request starts only when both the username and the password are non-empty.
	 */
	public void onLoginClick(View v)
	{
		activity = this;

		String title;
		String message;

		if(LANGUAGE.equals("ENGLISH"))
		{
			message = "Please wait...";
			title = "Loading";
		}
		else
		{
			message = "Esperate por favor...";
			title = "Cargando";
		}
		progDialog = ProgressDialog.show(activity, title, message, true);
		// A non-cancelable dialog stays up until code dismisses it, so the user cannot tap login
		// again while a request is running.
		progDialog.setCancelable(false);

		loginName = loginNameTextBox.getText().toString();
		password = passwordTextBox.getText().toString();

		if(loginName.equals(null) || loginName.equals(""))
		{
			Toast.makeText(this, LANGUAGE.equals("ENGLISH") ? "Please input username" : "Entregas nombre de usuario", Toast.LENGTH_SHORT).show();
			progDialog.dismiss();
		}
		else if(password.equals(null) || password.equals(""))
		{
			Toast.makeText(this, LANGUAGE.equals("ENGLISH") ? "Please input password" : "Entregas contrasena", Toast.LENGTH_SHORT).show();
			progDialog.dismiss();
		}
    	else
		{
    		new LoginTask(this).execute();// this executes AsyncTask and going into onPostExecute ()
		}
	}

	/**
	 * The background step fetches the stored record for the typed credentials. onPostExecute, on
	 * the UI thread, then decides the outcome from uName, pWord and connectionFailed.
	 */
	class LoginTask extends AsyncTask<Void,Void,Void>
	{
		String pWord;
		String uName;
		boolean connectionFailed;
		Activity activity;
		public LoginTask(Context context)
		{
			activity = (Activity)context;
		}

		@Override
		protected void onPreExecute()
		{
			// Both values start empty. If the request fails or the reply has no user, they stay
			// empty and cannot equal the typed values, which are non-empty, so the result is
			// reported as an invalid login.
			pWord = "";
			uName = "";
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			synchronized(this)
			{
				HttpURLConnection httpURLConnection = null;
				try {
					URL url = new URL("https://backend.example/MM/query_user.php");
					httpURLConnection = (HttpURLConnection) url.openConnection();
					httpURLConnection.setRequestMethod("POST");
					httpURLConnection.setDoOutput(true);
					httpURLConnection.setDoInput(true);
					OutputStream outputStream = httpURLConnection.getOutputStream();
					BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream,"UTF-8"));

					// Single quotes are doubled before URL-encoding, and the two pairs are joined
					// as a form body. For example, O'Neil is sent as username=O%27%27Neil.
					String postData = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(loginName.replace("'","''"), "UTF-8") + "&"
										+ URLEncoder.encode("password","UTF-8") + "=" + URLEncoder.encode(password.replace("'", "''"), "UTF-8");

					bufferedWriter.write(postData);
					bufferedWriter.flush();
					bufferedWriter.close();
					outputStream.close();

					InputStream inputStream = httpURLConnection.getInputStream();
					// The reply is decoded as ISO-8859-1, and its lines are joined without
					// separators before the JSON parse.
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
					String result = "";
					String line = "";
					while((line = bufferedReader.readLine()) != null)
					{
						result += line;
					}
					bufferedReader.close();
					inputStream.close();
					httpURLConnection.disconnect();

					// Expects an object with a "user" array whose first element has username and
					// password. An empty array or a missing key throws JSONException, which is
					// caught below and leaves uName and pWord empty.
					JSONObject resultSet = new JSONObject(result);
					JSONArray userArray = resultSet.getJSONArray("user");
					JSONObject userObj = userArray.getJSONObject(0);
					uName = userObj.getString("username");
					pWord = userObj.getString("password");
				}
				catch (IOException ex) // no answer from the server, as opposed to a reply with no matching user
				{
					connectionFailed = true;
				}
				catch (Exception ex)
				{
					ex.getMessage();
				}
				finally
				{
					// Disconnects on the paths that threw before reaching the disconnect above.
					if(httpURLConnection != null)
						httpURLConnection.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			try
			{
				// Checked first so that a network error gets its own message instead of "Invalid
				// login information".
				if(connectionFailed)
				{
					Toast.makeText(EnterLoginActivity.this, LANGUAGE.equals("ENGLISH") ? "Connection problem. Try again." : "Problema de conexion. Intentas otra vez.", Toast.LENGTH_LONG).show();
					progDialog.dismiss();
				}
				else if(uName.equals(loginName) && pWord.equals(password))
				{
					Intent intent = new Intent(EnterLoginActivity.this,MainMenuActivity.class);
					intent.putExtra("USERNAME",uName);
					intent.putExtra("LANGUAGE",LANGUAGE);

					STARTUP = ""; // later resumes of this activity show the logged-out state
					startActivity(intent);
					// TrackLoginAction reads loginName, which still holds the typed name here;
					// only the mismatch and error branches clear it.
					new TrackLoginAction().start();
					progDialog.dismiss();
					finish();
				}
				else
				{
					// Clears the stored credentials but not the text boxes, so the user can
					// correct them and submit again.
					password = "";
					loginName = "";
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(EnterLoginActivity.this, "Invalid login information", Toast.LENGTH_LONG).show();
							progDialog.dismiss();
						}
					});
				}
			}
			catch(Exception ex)
			{
				password = "";
				loginName = "";
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(EnterLoginActivity.this, "Invalid login information", Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * A separate thread that posts the username and a device timestamp to track_login. It reads
	 * the reply and discards it, and it swallows errors, so the login flow does not wait on it.
	 */
	class TrackLoginAction extends Thread
	{
		@Override
		public void run()
		{
			// The timestamp uses dot-separated year, month, day, 24-hour hour, minute and second
			// from the device clock in its default time zone.
			String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date());
			HttpURLConnection httpURLConnection = null;
			try
			{
				URL url = new URL("https://backend.example/MM/track_login.php");
				httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.setRequestMethod("POST");
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setDoInput(true);
				OutputStream outputStream = httpURLConnection.getOutputStream();
				BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

				// Uses the same quote doubling and form encoding as the login request.
				String postData = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(loginName.replace("'", "''"), "UTF-8") + "&"
						+ URLEncoder.encode("timeStamp", "UTF-8") + "=" + URLEncoder.encode(timeStamp.replace("'", "''"), "UTF-8");

				bufferedWriter.write(postData);
				bufferedWriter.flush();
				bufferedWriter.close();
				outputStream.close();

				InputStream inputStream = httpURLConnection.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
				String result = "";
				String line = "";
				while ((line = bufferedReader.readLine()) != null)
				{
					result += line;
				}
				bufferedReader.close();
				inputStream.close();
				httpURLConnection.disconnect();
			}
			catch(Exception ex)
			{
				ex.getMessage();
			}
			finally
			{
				if(httpURLConnection != null)
					httpURLConnection.disconnect();
			}
		}
	}
}
