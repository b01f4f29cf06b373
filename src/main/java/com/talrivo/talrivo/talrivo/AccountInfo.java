package com.talrivo.talrivo.talrivo;

public class AccountInfo {

    public String firstName;
    public String lastName;
    public String email;
    public String city;
    public String age;
    public String sex;
    public String username;
    public String password;
    public String secretQuestion;
    public String secretAnswer;
    public String about;
    public String mainImagetype;
}
