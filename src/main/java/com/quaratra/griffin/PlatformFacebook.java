/*
 * A static bridge to a social platform, called by the game. It declares native callbacks
 * handleResponse, handleLocalResponse and handleDialogClosed, each taking a request code. Many
 * entry points have empty bodies, and getAttributionId, getFacebookAppId and getAccessToken return
 * null. The working path is trackEvent: it validates its arguments and gathers name/value pairs
 * with a generated unique id. It then encodes them into a query string and sends a GET request on
 * a new thread, logging the request and response to standard output. The trackNanigansEvent
 * overloads only adapt their arguments to trackEvent.
 */
package com.quaratra.griffin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/*
 * Class for abstracting access to Facebook.
 */
public class PlatformFacebook {

    public static final Uri ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");

    /**
     * used to track the NanigansEvent
     *
     */
    public static class NameValue {

        private final String name;

        private final String[] values;

        /**
         * Values are varargs, so a single string becomes a one-element array; trackEvent skips any
         * pair whose name or values array is null.
         */
        public NameValue(String name, String... values) {
            this.name = name;
            this.values = values;
        }
    }

    public static void publishInstall() {
    }

    public static String getAttributionId() {
        return null;
    }

    public static String getFacebookAppId() {
        return null;
    }

    public static String getAccessToken() {
        return null;
    }

    /**
     * Implemented in native code; each takes the request code the caller passed in.
     */
    public static native void handleResponse(int requestCode, String response, boolean success);

    public static native void handleLocalResponse(int requestCode, String response, boolean success);

    public static native void handleDialogClosed(int requestCode);

    public static void authorize(String permissions, final boolean update) {
    }

    public static void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public static void showAppRequestDialog(String title, String message, String toUserId, boolean clear) {
    }

    public static void showTargetedAppRequestDialog(String toUserId, String title, String message, String param) {
    }

    public static void showTargetedFeedDialog(String to, String toUserId, String linkUrl, String picture, String name, String caption,
            String description) {
    }

    public static void callOGAction(String action, String objectId, int requestCode) {
    }

    public static void callOGAction(String action, ArrayList keys, ArrayList values, int requestCode) {
        // Keys and values are paired by index, so values must hold at least keys.size() entries,
        // and every element is cast to String.
        Bundle params = new Bundle();
        for (int index = 0; index < keys.size(); index++) {
            params.putString((String) keys.get(index), (String) values.get(index));
        }
        params.putString("access_token", getAccessToken());
    }

    public static void requestGraphForFriends(int requestCode) {
    }

    public static void requestGraphForFriendsWithFields(String fields, int requestCode) {
        requestGraph(fields, requestCode);
    }

    public static void requestGraphForFriendsInfoWithFields(String fields, int from, int to, int requestCode) {
    }

    public static void requestLikeForAppId(String appid, int requestCode) {
        requestGraph(appid + "/Likes", requestCode);
    }

    public static void requestFqlQuery(String fql, int requestCode) {
    }

    public static void requestFqlQuerty(String fql, int requestCode) {
        new Bundle().putString("query", fql);
    }

    public static void requestGraphBatch(String batch, int requestCode) {
    }

    public static void requestGraph(String path, int requestCode) {
    }

    public static void deleteNotification(String notificationId, int requestCode) {
    }

    public static void requestNotifications(int requestCode) {
    }

    public static void uploadImage(String filePath, String message, int requestCode) {
        // The file path becomes a file URI, which is read through the content resolver from
        // PlatformUtils.
        Uri imageUri = Uri.fromFile(new File(filePath));

        Bitmap bitmap = null;
        // A read failure returns early, and so does a stream that decodes to no bitmap below.
        try {
            InputStream in = PlatformUtils.getContentResolver().openInputStream(imageUri);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException ex) {
            return;
        }

        if (bitmap == null) {
            return;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] data = bos.toByteArray();

        Bundle params = new Bundle();
        params.putString("message", message);
        params.putByteArray("source", data);

    }

    public static void requestUploadImage(String imagePath, String albumId, String message, String title, String place, String tags, int requestCode) {
    }

    public static void requestPostToFeed(String to, String caption, String title, String message, String link, String imageUrl, String description,
            int requestCode) {
    }

    public static void requestDeauth(int requestCode) {
    }

    public static void logout() {
    }

    public static boolean sendAttributionId(String appId, int requestCode) {
        // Without a non-empty attribution id nothing is built and false is returned; otherwise the
        // install-event parameters are assembled and true is returned.
        if (getAttributionId() == null || getAttributionId().length() == 0) {
            return false;
        }
        Bundle params = new Bundle();
        params.putString("access_token", getAccessToken());
        params.putString("attribution", getAttributionId());
        params.putString("event", "MOBILE_APP_INSTALL");

        return true;
    }

    public static void trackEvent(final String userId, final String type, final String name, final NameValue... params) {
        // userId, type and name must each be non-blank; the first one missing is reported on
        // standard output and nothing is sent.
        if (userId != null && userId.trim().length() != 0) {
            if (type != null && type.trim().length() != 0) {
                if (name != null && name.trim().length() != 0) {
                    String attribution = null;

                    // Only install and visit events need an attribution id, and the type is
                    // compared case-insensitively. For these types a blank id or a lookup
                    // exception drops the event; other types are sent without an id.
                    if (type.equalsIgnoreCase("install") || type.equalsIgnoreCase("visit")) {
                        try {
                            attribution = getAttributionId();
                            if (attribution == null || attribution.trim().length() == 0) {
                                System.out.println("TRACK EVENT : attribution is null/empty?!");
                                return;
                            }
                        } catch (Exception ex) {
                            System.out.println("Error getting FB attribution id!");
                            return;
                        }
                    }

                    // Copied into finals so the background runnable can capture them.
                    final String attributionId = attribution;

                    final String appId = getFacebookAppId();

                    // Network work runs on a new thread so the caller is never blocked; failures
                    // there are only printed.
                    Thread tracker = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            InputStream in = null;
                            ByteArrayOutputStream out = null;
                            StringBuilder builder = null;

                            try {
                                // Capacity is the caller's pairs plus the six built-in ones: type,
                                // app id, attribution id, user id, name and unique.
                                List<NameValue> objs = new ArrayList<NameValue>((params == null ? 0 : params.length) + 6);
                                objs.add(new NameValue("type", type));
                                // No Facebook app id is set in this build: a null value would fail to encode
                                if (appId != null) {
                                    objs.add(new NameValue("fb_app_id", appId));
                                }

                                if (attributionId != null) {
                                    objs.add(new NameValue("fb_attr_id", attributionId));
                                }

                                objs.add(new NameValue("user_id", userId));
                                objs.add(new NameValue("name", name));
                                // Once any accepted caller pair is named unique, the flag stays
                                // true and no generated id is added.
                                boolean addedUnique = false;

                                if (params != null) {
                                    for (NameValue nv : params) {
                                        if (nv != null && nv.name != null && nv.values != null) {
                                            objs.add(nv);
                                            if (!addedUnique) {
                                                addedUnique = nv.name.equals("unique");
                                            }

                                        }
                                    }
                                }

                                if (!addedUnique) {
                                    // The generated id is a random UUID with its dashes removed,
                                    // which leaves 32 hex characters.
                                    objs.add(new NameValue("unique", UUID.randomUUID().toString().replaceAll("-", "")));
                                }

                                // Pairs are joined in list order. For example, user 42, type
                                // purchase, name gem and value 9 give
                                // type=purchase&user_id=42&name=gem&value=9&unique= followed by
                                // the generated id, because the app id and attribution id are
                                // null.
                                for (NameValue nv : objs) {
                                    if (nv != null && nv.name != null && nv.values != null) {
                                        // The builder starts with the endpoint on the first pair
                                        // and adds an ampersand before each later one. The type
                                        // pair is always present, so the builder is never null
                                        // when the URL is opened.
                                        if (builder == null) {
                                            builder = new StringBuilder("http://api.nanigans.com/mobile.php?");
                                        } else {
                                            builder.append("&");
                                        }

                                        // A single value encodes as name=value; several become
                                        // indexed keys, so name tags with values a and b yields
                                        // tags[0]=a&tags[1]=b. Values are UTF-8 URL-encoded, but
                                        // names and brackets are appended unchanged.
                                        if (nv.values.length == 1) {
                                            builder.append(nv.name).append("=")
                                                    .append(URLEncoder.encode(nv.values[0], java.nio.charset.StandardCharsets.UTF_8.name()));
                                        } else {
                                            for (int i = 0; i < nv.values.length; i++) {
                                                if (i != 0) {
                                                    builder.append("&");
                                                }

                                                builder.append(nv.name).append("[").append(i).append("]").append("=")
                                                        .append(URLEncoder.encode(nv.values[i], java.nio.charset.StandardCharsets.UTF_8.name()));
                                            }
                                        }
                                    }
                                }

                                in = new URL(builder.toString()).openStream();

                                // The whole response is read into memory in 1024-byte chunks so it
                                // can be logged with the request.
                                out = new ByteArrayOutputStream();
                                byte[] buffer = new byte[1024];
                                int count;

                                while ((count = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, count);
                                }

                                System.out.println("TRACK EVENT REQUEST " + builder.toString() + ",RESPONSE: "
                                        + out.toString(java.nio.charset.StandardCharsets.UTF_8.name()));

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                // Both streams are closed whatever happened, and errors while
                                // closing are ignored.
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (Exception ex) {
                                    }
                                }

                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        }
                    });

                    tracker.start();
                } else {
                    System.out.println("TRACK EVENT ERROR: name required");
                }
            } else {
                System.out.println("TRACK EVENT ERROR: type required");
            }
        } else {
            System.out.println("TRACK EVENT ERROR: uid required");
        }
    }

    public static void trackNanigansEvent(String user, String type, String name) {
        // The null name makes trackEvent skip this pair, so the request carries only the built-in
        // fields.
        trackEvent(user, type, name, new NameValue(null, ""));
    }

    public static void trackNanigansEvent(String user, String type, String name, String value) {
        // Adds one pair named value to the built-in fields.
        trackEvent(user, type, name, new NameValue("value", value));
    }

    public static void trackNanigansEvent(String user, String type, String name, NameValue... nvs) {
        // Passes the caller's pairs straight through; trackEvent skips null pairs.
        trackEvent(user, type, name, nvs);
    }

    /**
     * Always false in this class.
     */
    public static boolean isSessionValid() {
        return false;
    }
}
