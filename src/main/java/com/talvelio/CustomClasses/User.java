/*
 * Holds one user's name, password, domain and site address as plain fields; the setters store what
 * they are given without checks, and each getter returns null until its setter has run.
 */
package com.talvelio.CustomClasses;

/**
 * The signed-in user's credentials and site, kept by AuthenticationRepository for the later calls.
 */
public class User {
    private String userName;
    private String password;
    private String domain;
    private String baseUrl;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
