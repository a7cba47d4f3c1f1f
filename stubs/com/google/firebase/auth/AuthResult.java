// Stands in for AuthResult of Firebase Auth (not served here): the app reads nothing from it.
package com.google.firebase.auth;

public interface AuthResult {
}
