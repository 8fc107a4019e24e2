/*
 * Opens web pages, the store page of this app, PDF files, the dialer and a mail chooser through
 * Intents, checking first whether an activity handles the action. viewURL tries a custom tab
 * first, then a plain ACTION_VIEW intent, and otherwise reports failure to an optional listener.
 * connectToChromeCustomTabsServices binds to the custom tabs service of the com.android.chrome
 * package and warms it up, so later custom tabs open faster.
 */
package com.mivevel.framework.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.mivevel.framework.R;

import java.io.File;
import java.util.List;

/**
 * IntentActionUtils class.
 * Helps to open dials, email, websites using Intents
 */
@SuppressWarnings("unused")
public class IntentActionUtils {


    public static void connectToChromeCustomTabsServices(Context context) {
        // connect to the chrome custom tabs services
        CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                Log.d("CustomTabsService", "custom tabs service connected");
                client.warmup(0); //pre-initialisation or warmup
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d("CustomTabsService", "service disconnected");
            }
        };

        // the custom tabs requires the google chrome or any custom tabs supported service
        String packageName = "com.android.chrome";
        // Binding with the application context lets the connection outlive the calling activity.
        CustomTabsClient.bindCustomTabsService(context.getApplicationContext(), packageName, connection);
    }

    public static void viewURL(Context context, String url) {
        viewURL(context, url, null);
    }

    public static void viewURL(Context context, String url, IntentFailListener intentFailListener) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();

        // This is null when no installed app handles custom tabs, and in that case the plain view
        // intent is tried.
        ComponentName componentName = customTabsIntent.intent.resolveActivity(context.getPackageManager());

        if(!url.startsWith("http://") && !url.startsWith("https://")
           && !url.startsWith("market://")) {
            url = "http://" + url;
        }

        try {
            if (componentName != null) {
                customTabsIntent.launchUrl(context, Uri.parse(url));
            } else if (isIntentAvailable(context, Intent.ACTION_VIEW)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            } else if (intentFailListener != null){
                intentFailListener.onFail();
            }
        } catch (Throwable tw) {
            // Any failure while launching, including a missing activity, shows the error toast and
            // is logged. The fail listener is not called in this case.
            Dialogs.create().setText(context.getString(R.string.error_opening_url)).showToast(context);
            Log.e(IntentActionUtils.class.getSimpleName(), tw.getMessage(),tw);
        }

    }

    public static void openAndroidPlayStore(Context context) {
        openAndroidPlayStore(context, null);
    }

    public static void openAndroidPlayStore(Context context, IntentFailListener intentFailListener) {
        if(context == null) {
            return;
        }
        viewURL(context, "market://details?id="+context.getPackageName().trim(), intentFailListener);
    }

    public static boolean openPdf(Context context, File file) {
        if(context == null || file == null) {
            return false;
        }

        if(!isIntentAvailable(context,Intent.ACTION_VIEW)) {
            return false;
        }

        // A file: URI may not leave the app from API 24 on, so the file goes out through the app's
        // FileProvider, readable only by the viewer that the intent grants it to.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority must match a FileProvider declared by the app, and the file must lie under
        // a path that provider shares, or getUriForFile throws.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file), "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // something views URLs, but nothing opens a PDF
            return false;
        }

        return true;
    }

    public static boolean isIntentAvailable(Context context, String intentName) {
        if(context == null || intentName == null) {
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(intentName);
        // The probe intent carries only the action, with no data or type. A true result means some
        // activity handles the action, not that it handles a given URI or file.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static void dialNumber(Context context, String phoneNumber) {
        if(context == null || phoneNumber == null) {
            return;
        }

        if(!isIntentAvailable(context,Intent.ACTION_DIAL)) {
            return;
        }

        // phoneNumber is parsed as the whole URI, so any scheme such as tel: has to be part of the
        // string.
        Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
        context.startActivity(call);
    }

    public static void composeMail(Context context, String chooserTitle, String address, String subject, String body) {
        if(context == null) {
            return;
        }

        if(!isIntentAvailable(context, Intent.ACTION_SEND)) {
            return;
        }

        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("text/plain");
        // EXTRA_EMAIL takes an array, so the single address is wrapped in one.
        mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { address });
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        mailIntent.putExtra(Intent.EXTRA_TEXT, body);
        // The chooser lists every matching app each time, even when the user has a default set.
        context.startActivity(Intent.createChooser(mailIntent, chooserTitle));
    }

    public interface IntentFailListener {
        void onFail();
    }
}
