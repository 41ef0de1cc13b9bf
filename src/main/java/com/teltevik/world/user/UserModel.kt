/*
 * Immutable value holder for a user's name, password and optional phone number.
 */
package com.teltevik.world.user

data class UserModel(
        val phoneNumber: String?,
        val userName: String,
        val pass: String
)
