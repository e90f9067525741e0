package com.app.llavedigital.repository;

import android.content.Context;

import com.app.llavedigital.db.SessionManager;

/** The session as HomeInteractor names it: the same store as SessionManager. */
public class SessionRepository extends SessionManager {

    public SessionRepository(Context context) {
        super(context);
    }
}
