/*
 * Tests ExampleService and the Scheduler that feeds it. It covers the service's built-in requests
 * and shutdown, how a Scheduler turns requests into start intents and delivers results, and
 * DOWNLOAD, which caches files and unpacks zip archives through FileResource. Requests go through
 * CJApp's scheduler, ExampleHost.idle hands each started intent to the service, and answers are
 * read back by their request code.
 */
package com.callazo.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.callazo.androidutil.Scheduler;
import com.callazo.androidutil.ServiceUtil;
import com.callazo.appframework.CJApp;
import com.callazo.content.FileResource;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LibraryServiceTest extends LibrarySession {
    @Test
    public void serviceAnswersItsBuiltInRequests() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CJApp.getScheduler().requestService(ServiceUtil.STARTUP);
        // STARTUP's answer holds 1 in SERVICE_PARAM, and the second recorded answer holds 0.
        assertEquals(1, answer(ServiceUtil.STARTUP).getIntExtra(ServiceUtil.SERVICE_PARAM, -1));
        assertEquals(0, answers.get(1).getIntExtra(ServiceUtil.SERVICE_PARAM, -1));
        assertEquals(1, answer(ServiceUtil.SERVICE_IDLE).getIntExtra(ServiceUtil.SERVICE_PARAM, -1));
        // Start-up also creates the example.db database, which is 2048 bytes long here.
        assertEquals(2048, app.getDatabasePath("example.db").length());
        CJApp.getScheduler().requestService(ServiceUtil.GETQUEUE);
        // The queue answer's message begins with the service's class name.
        assertTrue(Scheduler.getMessage(answer(ServiceUtil.GETQUEUE)).startsWith("ExampleService:"));
        CJApp.getScheduler().requestService(ServiceUtil.STOPSERVICE);
        assertTrue(answer(ServiceUtil.STOPSERVICE) != null);
        // STOPSERVICE makes the service stop itself, after which ExampleHost destroys it and
        // clears its field.
        assertNull(ExampleHost.service);
    }

    @Test
    public void schedulerSendsRequestsAndDeliversResults() {
        final List<Intent> results = new ArrayList<>();
        final List<Message> startups = new ArrayList<>();
        // The subclass records each result while keeping the default handling, and collects the
        // messages that the default handling passes on.
        Scheduler scheduler = new Scheduler(RuntimeEnvironment.getApplication(), ExampleService.class) {
            @Override
            protected void onResult(Context context, Intent intent) {
                results.add(intent);
                super.onResult(context, intent);
            }

            @Override
            public void handleMessage(Message msg) {
                startups.add(msg);
            }
        };
        // A request with two ints and a string puts all of them in the start intent, and
        // intentToString joins its fields with ": ".
        scheduler.requestService(ServiceUtil.CLEANUP, 2, 3, "all");
        // peek leaves the intent queued, so the later idle still hands it to the service.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals("26516: 2: 3: all", Scheduler.intentToString(request));
        scheduler.requestService(ServiceUtil.STARTUP);
        answer(ServiceUtil.STARTUP);
        assertTrue(results.stream().anyMatch(r -> r.getIntExtra(ServiceUtil.SERVICE_REQUEST, 0) == ServiceUtil.STARTUP));
        // The STARTUP result reaches handleMessage exactly once.
        assertEquals(1, startups.size());
    }

    @Test
    public void fileResourceDownloadsFilesAndUnpacksZips() throws Exception {
        // area.zip holds a folder entry and one file, while evil.zip holds a single entry whose
        // name climbs out with "../".
        ExampleHost.web.files.put("maps/area.zip", zip("charts/", "charts/a.txt"));
        ExampleHost.web.files.put("maps/evil.zip", zip("../evil.txt"));
        ExampleHost.web.files.put("notes.txt", "fuel log".getBytes(StandardCharsets.UTF_8));
        String site = ExampleHost.web.url() + "/files/";
        CJApp.getScheduler().requestService(ServiceUtil.DOWNLOAD, "maps/area.zip", site);
        // A zip download answers DONE with the folder it was unpacked into, which is the zip's
        // path without ".zip" under the content folder.
        assertEquals(new File(CJApp.getContentDir(), "maps/area").getPath(), Scheduler.getMessage(answer(ServiceUtil.DONE)));
        assertEquals("chart", new String(Files.readAllBytes(new File(CJApp.getContentDir(), "maps/area/charts/a.txt").toPath())));
        assertTrue(new FileResource("maps/area.zip").isCached());
        CJApp.getScheduler().requestService(ServiceUtil.DOWNLOAD, "maps/evil.zip", site);
        // An entry that leads outside the target folder is refused, and the refusal comes back as
        // ERROR.
        assertTrue(Scheduler.getMessage(answer(ServiceUtil.ERROR)).contains("outside target directory"));

        FileResource notes = new FileResource("logs/notes.txt");
        notes.setBaseUrl(ExampleHost.web.url() + "/files/");
        notes.setUrl("notes.txt");
        // setLastModifiedAt takes seconds, so 1000 becomes a file time of 1000000 ms, and
        // isCached(1001) is false because the copy is older than that.
        notes.setLastModifiedAt(1000);
        notes.cacheFile();
        assertTrue(notes.isPresentAndCached());
        assertFalse(notes.isCached(1001));
        assertEquals(1000000L, notes.getFile().lastModified());
        // remove deletes the cached file from disk.
        notes.remove();
        assertFalse(notes.getFile().exists());
    }

    /**
     * Builds a zip in memory; names ending in "/" become empty folder entries, and every other
     * entry gets the five bytes "chart".
     */
    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : entries) {
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) zip.write("chart".getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
