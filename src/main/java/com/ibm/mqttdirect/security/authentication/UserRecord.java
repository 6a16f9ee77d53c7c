package com.ibm.mqttdirect.security.authentication;

/**
 * One entry of the password file: the user's name, the hashed password as
 * written in the file (for example <code>$1$salt$hash</code>) and the salt
 * the password was hashed with.
 */
final class UserRecord {
    final String name;
    final String digest;
    final String salt;

    UserRecord(String name, String digest, String salt) {
        this.name = name;
        this.digest = digest;
        this.salt = salt;
    }
}
