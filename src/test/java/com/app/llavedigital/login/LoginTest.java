/*
 * Tests login and logout against the stub server. LoginActivity is driven through its fields,
 * through a start with a stored session, and through logout from the bottom bar. ApiService calls
 * are also made directly to change the password and to report a lock state.
 */
package com.app.llavedigital.login;

import static com.app.llavedigital.TestSupport.MAIL;
import static com.app.llavedigital.TestSupport.PASSWORD;
import static com.app.llavedigital.TestSupport.app;
import static com.app.llavedigital.TestSupport.text;
import static com.app.llavedigital.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.app.llavedigital.R;
import com.app.llavedigital.TestSupport;
import com.app.llavedigital.db.DatabaseManager;
import com.app.llavedigital.db.SessionManager;
import com.app.llavedigital.home.HomeActivity;
import com.app.llavedigital.models.ChangePasswordRequest;
import com.app.llavedigital.models.EstadoEquipoRequest;
import com.app.llavedigital.models.User;
import com.app.llavedigital.network.ApiClient;
import com.app.llavedigital.network.ApiService;
import com.app.llavedigital.services.TrackingService;
import com.app.llavedigital.stubs.LlaveServer;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private LlaveServer server;

    @Before
    public void startServer() throws IOException {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds a fresh LoginActivity, types both fields and clicks login, returning without waiting.
     * Callers wait for the activity to finish or for a dialog.
     */
    private LoginActivity login(String mail, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etEmail)).setText(mail);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    @Test
    public void rightPasswordStoresTheSessionAndHomeShowsTheUser() {
        // Success finishes login and starts HomeActivity with a non-empty saved token. Home built
        // from that intent shows the user's full name with an emoji prefix, and the mail.
        LoginActivity activity = login(MAIL, PASSWORD);
        waitUntil(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        DatabaseManager db = new DatabaseManager(app());
        db.open();
        assertFalse(db.getSavedToken().isEmpty());
        db.close();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertEquals("👤 Ana María Rojas Soto", text(home.getWindow().getDecorView(), R.id.tvUserName));
        assertEquals(MAIL, text(home.getWindow().getDecorView(), R.id.tvUserEmail));
    }

    @Test
    public void wrongPasswordStaysWithTheServersMessage() {
        // The alert shows the server's message, login stays open and no session is stored.
        LoginActivity activity = login(MAIL, "otra");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);

        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Correo o contraseña incorrectos", ((android.widget.TextView) alert.findViewById(R.id.tvAlertMessage)).getText().toString());
        assertFalse(activity.isFinishing());
        assertFalse(new SessionManager(app()).isLoggedIn());
    }

    @Test
    public void emptyFieldsAreToldOnTheFieldWithNoCall() {
        // An empty mail, then an empty password, each set an error on their field.
        LoginActivity activity = login("", PASSWORD);
        assertNotNull(((EditText) activity.findViewById(R.id.etEmail)).getError());

        activity = login(MAIL, "");
        assertNotNull(((EditText) activity.findViewById(R.id.etPassword)).getError());
        // Idling the main looper lets any posted work run. Even so, no dialog appears and login
        // does not finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startWithASessionGoesStraightHome() throws IOException {
        // With a session already stored, LoginActivity finishes during setup and starts
        // HomeActivity.
        TestSupport.storeSession();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void confirmedLogoutFromTheBottomBarReturnsToLoginWithNoToken() throws IOException {
        TestSupport.storeSession();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming finishes home, starts LoginActivity, stops TrackingService and clears the
        // saved token to "".
        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(TrackingService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        DatabaseManager db = new DatabaseManager(app());
        db.open();
        assertEquals("", db.getSavedToken());
        db.close();
    }

    @Test
    public void changedPasswordLogsInAndLockStatesAreTaken() throws IOException {
        TestSupport.storeSession();
        // The API client is built with the stored session in place.
        ApiService api = ApiClient.getApiService(app());

        // A wrong current password is rejected and the right one is accepted. Afterwards the old
        // password no longer logs in and the new one does.
        assertFalse(api.changePassword(new ChangePasswordRequest("otra", "nueva789")).execute().isSuccessful());
        assertTrue(api.changePassword(new ChangePasswordRequest(PASSWORD, "nueva789")).execute().body().isSuccess());
        assertFalse(api.loginUser(new User(MAIL, PASSWORD)).execute().isSuccessful());
        assertTrue(api.loginUser(new User(MAIL, "nueva789")).execute().body().isSuccess());

        // The stub server records each reported lock state, and the first record carries LOCK_MAC.
        assertTrue(api.enviarEstadoEquipo(new EstadoEquipoRequest(TestSupport.LOCK_MAC, "ABIERTA")).execute().isSuccessful());
        assertEquals(TestSupport.LOCK_MAC, server.lockStates().get(0).get("mac").getAsString());
    }
}
