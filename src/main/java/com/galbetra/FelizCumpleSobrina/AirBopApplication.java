package com.galbetra.FelizCumpleSobrina;

import android.app.Application;

/**
 * Stand-in: the app's Application base. The push-notification service it would register with
 * can't run here, so it registers nothing and the app receives no pushes.
 */
public class AirBopApplication extends Application {
}
