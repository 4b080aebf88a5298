package com.drabeza.movilelauncher;

/**
 * The application Robolectric starts in place of AppApplication for every test (it takes "Test" +
 * the manifest's application class when there is one). A device starts the launcher in a new
 * process; Robolectric keeps static fields from one test to the next, and ORMLite keeps its
 * database helper in one (ThemeManager.setThemeApplied takes a reference it does not give back),
 * so each test would open the database of the test before it, and find its singletons. This
 * drops them first, as a new process would.
 */
public class TestAppApplication extends AppApplication {

    @Override
    public void onCreate() {
        LauncherHost.newProcess();
        super.onCreate();
    }
}
