/*
 * Signs a phone number in through LoginViewModel against the test server and stores the session,
 * so other tests can start from a signed-in state.
 */
package com.melledor.hippo.testing

import com.melledor.common.entity.LoginBean
import com.melledor.hippo.ui.login.view.LoginActivity
import com.melledor.hippo.ui.login.viewmodel.LoginViewModel

/**
 * Signs [phone] in through the app's own sign-in path against the server stand-in: LoginViewModel
 * asks for a code, logs in with the code the stand-in sent (server.lastSmsCode) and the session is
 * stored as LoginActivity stores it. Seeded users: 13800000001 (Lily), ...02 (Tom), ...03 (Emma,
 * two courses); a new number gets an account without a profile (isNewUser 1, nothing stored).
 */
fun signIn(phone: String = "13800000001"): LoginBean {
    val server = TestServer.server
    val viewModel = LoginViewModel()
    viewModel.getSmsCode(phone)
    // The live data turns true once the code request has succeeded.
    waitUntil { viewModel.mutableLiveData.value == true }
    viewModel.login(phone, server.lastSmsCode(phone))
    // Waits for the login answer; its value is the user returned below.
    waitUntil { viewModel.mUserInfoLiveData.value != null }
    val user = viewModel.mUserInfoLiveData.value!!
    // New users are returned without saving a session, so later calls run as signed out.
    if (user.isNewUser != 1) LoginActivity.saveSession(user)
    return user
}
