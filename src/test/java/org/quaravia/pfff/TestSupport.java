package org.quaravia.pfff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.quaravia.pfff.api.PFFFAPI;
import org.quaravia.pfff.data.DataHelper;
import org.quaravia.pfff.model.Country;
import org.quaravia.pfff.model.Factsheet;
import org.quaravia.pfff.service.APIService;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared test plumbing: the API stand-in as a process, the app's singletons, the network and
 * the service binding.
 */
public final class TestSupport {
    public static final int API_PORT = 8089;

    private static Process apiServer;
    /** The stand-in's data folder: a copy of stubs/api/data that tests may change. */
    public static Path apiData;

    private TestSupport() {
    }

    /** Starts the API stand-in on a fresh copy of its data, unless it runs already. */
    public static void startApiServer() throws Exception {
        if (apiServer != null && apiServer.isAlive()) {
            return;
        }
        apiData = Files.createTempDirectory("api-data");
        Path source = Paths.get("stubs/api/data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = apiData.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        apiServer = new ProcessBuilder(java, "stubs/api/ApiServer.java", Integer.toString(API_PORT), apiData.toString())
                .redirectErrorStream(true).redirectOutput(new File("target/api-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(TestSupport::stopApiServer));
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket ignored = new Socket("localhost", API_PORT)) {
                return;
            } catch (IOException e) {
                if (!apiServer.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("API stand-in did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    public static void stopApiServer() {
        if (apiServer != null) {
            apiServer.destroyForcibly();
            try {
                apiServer.waitFor();
            } catch (InterruptedException ignored) {
            }
            apiServer = null;
        }
    }

    /** Holds (true) or lets go (false) the stand-in: held, it accepts connections but answers none. */
    public static void holdApiServer(boolean hold) throws Exception {
        new ProcessBuilder("kill", hold ? "-STOP" : "-CONT", Long.toString(apiServer.pid())).start().waitFor();
    }

    /** How many times the stand-in has answered this request, e.g. "GET /factsheets/KE.json". */
    public static int apiRequests(String request) throws IOException {
        int count = 0;
        for (String line : Files.readAllLines(Paths.get("target/api-server.log"))) {
            if (line.startsWith(request + " ")) {
                count++;
            }
        }
        return count;
    }

    /** Makes a pack's file on the server newer, so its Last-Modified changes. */
    public static void touchPack(String countryCode) {
        apiData.resolve("factsheets/" + countryCode + ".json").toFile()
                .setLastModified(System.currentTimeMillis() + 5000);
    }

    /** Forgets the app's singletons, which outlive a test's application. */
    public static void resetApp() {
        ReflectionHelpers.setStaticField(DataHelper.class, "instance", null);
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    /** A Wi-Fi connection, which NetworkChecker rates good. */
    public static void goodConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** Creates the real APIService and lets bindService reach it. */
    public static APIService bindApiService(Application application) {
        APIService service = Robolectric.buildService(APIService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, APIService.class), service.onBind(null));
        return service;
    }

    /** Runs the main looper until the condition holds; the service and jobs run on their own threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /** Hands a command to the service as startService would. */
    public static void command(APIService service, int command, String countryCode) {
        Intent intent = new Intent().putExtra("command", command);
        if (countryCode != null) {
            intent.putExtra("countryCode", countryCode);
        }
        service.onStartCommand(intent, 0, 1);
    }

    /** Downloads a pack through the service and enables it, as the country packs screen does. */
    public static void downloadPack(APIService service, final String countryCode) throws Exception {
        final List<String> finished = recordBroadcasts(service, APIService.BROADCAST_GETFACTSHEETS_FINISHED);
        command(service, APIService.COMMAND_GETFACTSHEETS, countryCode);
        waitFor(() -> finished.contains(countryCode));
        DataHelper.getInstance().setCountryEnabledStatus(countryCode, true);
    }

    /** Records the country code of each broadcast of this action. */
    public static List<String> recordBroadcasts(Context context, String action) {
        final List<String> countryCodes = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                countryCodes.add(intent.getStringExtra("countryCode"));
            }
        }, new IntentFilter(action));
        return countryCodes;
    }

    /** The id of the stored Kenya or Ghana factsheet of this title. */
    public static int factsheetId(String title) {
        for (String code : new String[] {"KE", "GH"}) {
            for (Factsheet factsheet : DataHelper.getInstance().getFactsheetsForCountry(code).factsheets) {
                if (factsheet.title.equals(title)) {
                    return factsheet.id;
                }
            }
        }
        throw new AssertionError("no factsheet " + title);
    }

    /** Stores a pack from the stand-in through DataHelper, downloaded and browsable. */
    public static void loadPack(Context context, String countryCode, String name) throws Exception {
        DataHelper dh = DataHelper.getInstance(context);
        Country country = new Country();
        country.iso2 = countryCode;
        country.name = name;
        dh.addCountryEntryIfNotExists(country);
        dh.addFactsheetCollection(countryCode, new PFFFAPI(context).getFactsheets(countryCode), 0);
        dh.setCountryEnabledStatus(countryCode, true);
        dh.setCountryBrowsableStatus(countryCode, true);
    }
}
