/*
 * Drives the Audio145359 playlist screen under Robolectric to check sharing and setting tracks as
 * ringtone, notification or alarm sounds. setUp mounts external storage, builds the screen, and
 * clears the services and activities started during startup. It also registers a local receiver
 * that records each SetRingtoneService result as its action suffix plus error message. Tests open
 * row context menus through contextMenu, find and choose, then inspect started services and
 * activities, toasts, dialogs and the recorded broadcasts. SetRingtoneService is built, and its
 * onHandleIntent is called on the test thread, so its broadcast arrives once the main looper
 * idles.
 */
package com.galbetra.FelizCumpleSobrina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareAndRingtoneTest {
   /**
    * Every action and extra the service uses begins with this prefix, and the receiver strips it
    * so recorded entries read like "RINGTONE_SET null".
    */
   private static final String PREFIX = "com.galbetra.FelizCumpleSobrina.SetRingtoneService.";

   private Application app;
   private Audio145359 activity;
   private String[] titles;
   /**
    * Filled in arrival order by the receiver registered in setUp. Each entry is the action without
    * PREFIX, a space, and the error message extra, which appears as "null" when absent.
    */
   private final List<String> broadcasts = new ArrayList<>();

   @Before
   public void setUp() {
      // Storage must be mounted before the screen is built; liveStreamsAndMissingStorageAreRefused
      // only switches it to removed later, to reach the no-storage toast.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      app = RuntimeEnvironment.getApplication();
      AppStartTest.bindServices();
      activity = Robolectric.buildActivity(Audio145359.class).setup().get();
      shadowOf(activity.getMainLooper()).idle();
      // Startup may start services and activities, so clearing them means later
      // getNextStartedService and getNextStartedActivity calls return only what a test triggered,
      // or null.
      shadowOf(app).clearStartedServices();
      shadowOf(activity).clearNextStartedActivities();
      titles = activity.getResources().getStringArray(R.array.Audio145359_track_titles);
      IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
      filter.addAction(PREFIX + "ERROR");
      // An IntentFilter rejects any intent category it does not list, so adding the default
      // category lets broadcasts that carry it still match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring(PREFIX.length()) + " "
               + intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.ERROR_MESSAGE"));
         }
      }, filter);
   }

   /**
    * Builds a fresh menu from the list child at position each time, so it reflects current
    * conditions such as the phone type. Position indexes laid-out children, so that row must be on
    * screen.
    */
   private ContextMenuBuilder contextMenu(int position) {
      RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
      ContextMenuBuilder menu = new ContextMenuBuilder(activity);
      list.getChildAt(position).createContextMenu(menu);
      return menu;
   }

   /**
    * Returns the first item whose group id matches, or null when the group is absent. The tests
    * show group 1 as ringtone, 2 as notification, 3 as alarm and 4 as share.
    */
   private MenuItem find(ContextMenuBuilder menu, int group) {
      for (int i = 0; i < menu.size(); i++) {
         if (menu.getItem(i).getGroupId() == group) {
            return menu.getItem(i);
         }
      }
      return null;
   }

   /**
    * Idling after the selection lets toasts, dialogs and posted work appear before the assertions
    * run.
    */
   private void choose(int position, int group) {
      activity.onContextItemSelected(find(contextMenu(position), group));
      shadowOf(activity.getMainLooper()).idle();
   }

   /**
    * MODE_ERRORED stands for a denied write-settings grant and MODE_ALLOWED for a granted one, for
    * this app's uid and package.
    */
   private void setCanWriteSettings(boolean can) {
      AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
      shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
         can ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
   }

   /**
    * Consumes the next started activity, so each call needs its own share beforehand.
    */
   private String sharedText() {
      Intent sent = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, sent.getAction());
      return sent.getStringExtra(Intent.EXTRA_TEXT);
   }

   @Test
   public void shareSendsWhatTheUserIsListeningTo() {
      assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
      String text = sharedText();
      // The menu share uses row 0, so the text names titles[0], while the group 4 entry on row 1
      // must name titles[1].
      assertTrue(text, text.contains("listening to") && text.contains(titles[0]));
      choose(1, 4);
      text = sharedText();
      assertTrue(text, text.contains("listening to") && text.contains(titles[1]));
   }

   @Test
   public void setAsAlarmCopiesTheTrackAndMakesItTheDefault() throws Exception {
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // Storage is granted first so the alarm request (group 3) goes straight to the service
      // without a permission prompt.
      choose(0, 3);
      Intent intent = shadowOf(app).getNextStartedService();
      assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
      assertEquals(RingtoneManager.TYPE_ALARM, intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
      // The handler runs synchronously here, so the copy, media insert and broadcast are done
      // before the looper idles.
      SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
      service.onHandleIntent(intent);
      shadowOf(activity.getMainLooper()).idle();

      assertEquals("[RINGTONE_SET null]", broadcasts.toString());
      // The default alarm URI must resolve to a MediaStore row whose DATA is the copy under the
      // public alarms directory, with the track title, IS_ALARM 1 and IS_RINGTONE 0.
      Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
      Cursor row = app.getContentResolver().query(alarm, new String[] {MediaStore.MediaColumns.DATA,
         MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null);
      assertTrue(row.moveToFirst());
      File copy = new File(row.getString(0));
      assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS), copy.getParentFile());
      String file = activity.getResources().getStringArray(R.array.Audio145359_track_files)[0];
      // A byte-for-byte match with the bundled asset, found by folder plus the file name at index
      // 0, proves the copy is complete.
      assertArrayEquals(app.getAssets().open("Audio145359/playlist_1/" + file).readAllBytes(),
         Files.readAllBytes(copy.toPath()));
      assertEquals(titles[0], row.getString(1));
      assertEquals(1, row.getInt(2));
      assertEquals(0, row.getInt(3));
      row.close();
   }

   @Test
   public void aTrackThatCannotBeCopiedIsReportedAsAnError() {
      // The intent names an asset the folder lacks, so the copy fails. Exactly one ERROR naming
      // the file must be broadcast, and the notification default must stay unset.
      Intent intent = new Intent(app, SetRingtoneService.class)
         .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("missing.wav", "Missing", null, AudioItem.Type.ASSET, null, null, null))
         .putExtra(PREFIX + "AUDIO_FOLDER", "Audio145359/playlist_1")
         .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
      Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
      shadowOf(activity.getMainLooper()).idle();
      assertEquals(1, broadcasts.size());
      assertTrue(broadcasts.get(0), broadcasts.get(0).startsWith("ERROR ") && broadcasts.get(0).contains("missing.wav"));
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
   }

   @Test
   public void withoutWriteSettingsTheUserIsSentToTheSystemScreenAndTheRequestResumes() {
      // Storage is granted but write settings are denied, so the prompt dialog's positive button
      // must open ACTION_MANAGE_WRITE_SETTINGS for this package while no service starts yet.
      setCanWriteSettings(false);
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      choose(0, 2);
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
      ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      shadowOf(activity.getMainLooper()).idle();
      Intent settings = shadowOf(activity).getNextStartedActivity();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
      assertEquals("package:com.galbetra.FelizCumpleSobrina", settings.getDataString());
      assertNull(shadowOf(app).getNextStartedService());

      // Allowing the op and delivering the settings result must resume the held request, which
      // still carries the notification type from group 2.
      setCanWriteSettings(true);
      shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
      Intent intent = shadowOf(app).getNextStartedService();
      assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
   }

   @Test
   public void storagePermissionIsAskedAndTheGrantedRequestKeepsItsSoundType() {
      // Without storage permission, choosing alarm on row 2 starts nothing and asks for permission
      // with request code 3. The simulated grant must then start the service with the same track,
      // folder and alarm type.
      choose(2, 3);
      assertNull(shadowOf(app).getNextStartedService());
      assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
         new int[] {PackageManager.PERMISSION_GRANTED});
      Intent intent = shadowOf(app).getNextStartedService();
      assertEquals(RingtoneManager.TYPE_ALARM, intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
      AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
      assertEquals(titles[2], item.title);
      assertEquals("Audio145359/playlist_1", intent.getStringExtra(PREFIX + "AUDIO_FOLDER"));
   }

   @Test
   public void liveStreamsAndMissingStorageAreRefused() {
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      ((Playlist) ReflectionHelpers.getField(activity, "playlist")).items.set(0,
         new AudioItem("http://127.0.0.1/live", "Radio", null, AudioItem.Type.LIVE_STREAM, null, null, null));
      choose(0, 2);
      assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
         ShadowToast.getTextOfLatestToast());
      // With storage removed, a bundled track is refused too, with a toast naming the alarm sound.
      // Neither refusal starts the service.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
      choose(1, 3);
      assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
         ShadowToast.getTextOfLatestToast());
      assertNull(shadowOf(app).getNextStartedService());
   }

   @Test
   public void withoutTelephonyThereIsNoRingtoneToSet() {
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // With the default phone type the ringtone group exists. After the type is set to none, a
      // rebuilt menu drops group 1 but keeps groups 2 and 3.
      assertTrue(find(contextMenu(0), 1) != null);
      shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      ContextMenuBuilder menu = contextMenu(0);
      assertNull(find(menu, 1));
      assertTrue(find(menu, 2) != null && find(menu, 3) != null);
      // A hand-made group 1 item checks that selection handling itself refuses the ringtone and
      // shows the wifi toast, even when the menu never offered it.
      RoboMenuItem ringtone = new RoboMenuItem(0);
      ringtone.setGroupId(1);
      activity.onContextItemSelected(ringtone);
      assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
      assertNull(shadowOf(app).getNextStartedService());
   }
}
