/*
 * Runs network callbacks against the lock-service stub with a logged-in session and checks the
 * model each one hands to its ErrorListener. It then checks the error codes for a wrong password,
 * an unknown device, an HTTP 500 reply and a base URL at port 1. Every call goes through send,
 * which builds the parameter map with the session's access token, fires the request and waits on
 * the main looper until the listener is called.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import app.lock.api.OacSchedule;
import app.lock.api.response.FirmwareUpdate;
import app.lock.api.response.KeyGrantListResponse;
import app.lock.api.response.LockInfo;
import app.lock.api.response.OtpInfo;
import app.network.callback.AccessLogBatchCallback;
import app.network.callback.AccessLogCallback;
import app.network.callback.KeyDetailsCallback;
import app.network.callback.LoginCallback;
import app.network.callback.OtaCheckCallback;
import app.network.callback.OtaCheckStatusCallback;
import app.network.callback.RoomOacCallback;
import app.network.callback.UpdateOacCallback;
import app.network.callback.UserOacsCallback;
import app.network.client.ErrorListener;
import lockservice.LockServiceStub;
import services.singularity.smartlock.utils.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class ApiCallsTest {

    /**
     * Matches the request method of the callback classes, so each test can pass one as a method
     * reference.
     */
    interface Request {
        void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode);
    }

    LockServiceStub server;
    PreferenceStore session;

    /**
     * Each test gets a fresh stub and a session logged in from the device the stub knows, so no
     * OTP step is needed.
     */
    @Before
    public void startServer() throws Exception {
        server = ApiTestSupport.startServer();
        session = ApiTestSupport.logIn(RuntimeEnvironment.getApplication(), "+919800000001", "secret1", "ANDROID_seeded-phone");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Arguments are read as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
     * on the last key. AT is put first, so a pair named AT would replace it.
     */
    ApiTestSupport.Result send(Request request, String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        params.put("AT", session.getAccessToken());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        ApiTestSupport.Result result = new ApiTestSupport.Result();
        // 42 goes through as the request code; await idles the main looper for up to ten seconds
        // until onSuccess or onError runs.
        request.request(params, session, result, 42);
        return result.await();
    }

    @Test
    public void callsOutsideTheScreensReturnTheirModels() {
        KeyGrantListResponse oacs = (KeyGrantListResponse) send(new UserOacsCallback()::request).data;
        assertEquals("482913", oacs.getData().get(0).getOAC());

        OtpInfo oac = (OtpInfo) send(new RoomOacCallback()::request, "lockId", "11").data;
        assertTrue(oac.getOAC().matches("\\d{6}"));

        OacSchedule schedule = (OacSchedule) send(new UpdateOacCallback()::request,
                "OACId", "31", "startTime", "1800000000", "endTime", "1800003600").data;
        assertEquals(Long.valueOf(1800003600L), schedule.getEndTime());

        LockInfo lock = (LockInfo) send(new KeyDetailsCallback()::request, "lockId", "11").data;
        assertEquals("SNGLTY_OFFICE", lock.getLockName());

        FirmwareUpdate update = (FirmwareUpdate) send(new OtaCheckStatusCallback()::request,
                "lockId", "11", "firmwareVersion", "9").data;
        assertEquals("V12", update.getUpdateTo());
        // OtaCheckCallback hands back its reply as a map rather than a model; for lock 12
        // updateNeeded is false.
        Map<?, ?> current = (Map<?, ?>) send(new OtaCheckCallback()::request, "lockId", "12").data;
        assertEquals(false, current.get("updateNeeded"));

        // The first batch holds two entries separated by '|', each a time and a code joined by a
        // comma, and the second batch holds one, so lock 11 ends with three logs.
        send(new AccessLogCallback()::request, "lockId", "11", "logs", "1800000000,LO|1800000060,LC");
        send(new AccessLogBatchCallback()::request, "lockId", "11", "logs", "1800000120,LO");
        assertEquals(3, server.accessLogs(11).size());
    }

    @Test
    public void failuresMapToTheirErrorCodes() throws Exception {
        assertEquals(6, send(new LoginCallback()::request, "mobileNo", "+919800000001", "password", "wrong1").error);

        // Changing the session's device id makes the correct password fail with 8 and no data.
        session.setUniqueId("ANDROID_other-phone");
        ApiTestSupport.Result restricted = send(new LoginCallback()::request, "mobileNo", "+919800000001", "password", "secret1");
        assertEquals(8, restricted.error);
        assertNull(restricted.data);

        // A throwaway server on a free loopback port answers every path with status 500 and a
        // two-byte body, which maps to error 1.
        HttpServer odd = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        odd.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        odd.start();
        System.setProperty("api.base.url", "http://127.0.0.1:" + odd.getAddress().getPort() + "/");
        assertEquals(1, send(new UserOacsCallback()::request).error);
        odd.stop(0);

        // Pointing the base URL at port 1 on loopback yields error 2 instead.
        System.setProperty("api.base.url", "http://127.0.0.1:1/");
        assertEquals(2, send(new UserOacsCallback()::request).error);
    }
}
