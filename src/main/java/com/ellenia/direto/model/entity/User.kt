/*
 * Facebook login details, sent by loginWithFacebook as form fields.
 */
package com.ellenia.direto.model.entity

data class User(val facebookId: Long, val email: String)
