/*
 * Gives the tests shared access to the Robolectric application, its database, and helpers that
 * store tips and resources the way a sync does. Tips are built as JSON, signed by CloudServer,
 * parsed through a SignatureVerifier and saved in the message table. Resources take the same
 * signed path into the resource table. Each helper call reaches the database anew through a
 * ProviderDatabaseClient.
 */
package com.velnenor.getmore.client;

import android.app.Application;

import com.velnenor.getmore.client.database.DatabaseHelper;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.network.Message;
import com.velnenor.getmore.client.network.Resource;
import com.velnenor.getmore.client.network.SignatureVerifier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import standin.CloudServer;

/** What the tests need: the app, its database and the tips and resources a sync stores. */
public final class Host {
    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's database, through its in-process provider. */
    public static DatabaseHelper db() {
        // The helper is returned out of the client's try block, and callers go on using it after
        // this client has closed.
        try (ProviderDatabaseClient client = new ProviderDatabaseClient(app().getContentResolver())) {
            return client.getDatabase();
        }
    }

    /** A tip definition in the cloud stand-in's form. */
    public static JSONObject tip(String name, String condition, String title) throws Exception {
        // The description is derived from the title; for example, the title "Wifi" gives the
        // description "Wifi text".
        return new JSONObject().put("name", name).put("type", "tip").put("condition", condition)
                .put("prompt", new JSONObject().put("title", title).put("description", title + " text"));
    }

    /** Stores a resource as a sync does. */
    public static void saveResource(String name, byte[] content) throws Exception {
        db().getResourceTable().saveResource(
                Resource.parse(new SignatureVerifier(app()), CloudServer.resourceDigest(name, content)));
    }

    /** A small PNG image. */
    public static byte[] png() throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        return Files.readAllBytes(Paths.get("src/main/res/drawable/card_default.png"));
    }

    /** Stores a message as a sync does: signed by the cloud, verified and saved. */
    public static void saveTip(JSONObject tip) throws Exception {
        db().getMessageTable().saveRecord(
                Message.parse(new SignatureVerifier(app()), CloudServer.messageDigest(tip)));
    }
}
