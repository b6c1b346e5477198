package com.melridor.cloud;

import android.content.Context;

import com.cloud.server.AccountServer;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.bluetooth.pairing.DataSyncManager;
import com.melridor.contract.ContractHelper;
import com.melridor.database.DatabaseHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * What the cloud tests share: the account server started in-process on a free port, the app's
 * ServerUrls pointed at it, and a signed-in user as the app keeps one (prefs CurrentAccount:
 * AuthToken and gid). Cloud answers come on the request threads, so each call is awaited.
 */
abstract class CloudTestBase {

    final Context context = RuntimeEnvironment.getApplication();
    final DataRepository repository = new DataRepository();
    final DataSyncManager syncManager = new DataSyncManager();
    AccountServer server;
    int gid;

    @Before
    public void startServer() throws Exception {
        server = AccountServer.start(0);
        context.getSharedPreferences("ServerUrls", 0).edit().putString("BaseUrl", server.baseUrl()).commit();
        gid = signIn("ann@example.com");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A new account on the server, signed in with a session token stored as the app stores it. */
    int signIn(String account) {
        int id = server.addAccount(account, "secret");
        context.getSharedPreferences("CurrentAccount", 0).edit()
                .putString("AuthToken", server.newToken(id)).putString("gid", String.valueOf(id)).commit();
        return id;
    }

    DatabaseHelper db() {
        return ContractHelper.getInstance(context);
    }

    /** hour:minute on the given day of March 2024. */
    static Date at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, day, hour, minute);
        return calendar.getTime();
    }

    @SafeVarargs
    static <T> ArrayList<T> listOf(T... items) {
        return new ArrayList<T>(Arrays.asList(items));
    }

    /** Makes the call with a callback of the given type and waits for its first answer. */
    static <T> Reply call(Class<T> type, Consumer<T> call) {
        Reply reply = new Reply();
        call.accept(reply.as(type));
        return reply.await();
    }

    /** The first argument of the call's success answer (null for onSuccess()). */
    @SuppressWarnings("unchecked")
    static <T, R> R success(Class<T> type, Consumer<T> call) {
        Reply reply = call(type, call);
        assertNotEquals("error " + Arrays.toString(reply.args), "onError", reply.method);
        return reply.args.length == 0 ? null : (R) reply.args[0];
    }

    /** The first answer of a callback interface, which comes on another thread. */
    static final class Reply {
        private final CountDownLatch answered = new CountDownLatch(1);
        volatile String method;
        volatile Object[] args;
        volatile Thread thread;

        @SuppressWarnings("unchecked")
        <T> T as(Class<T> type) {
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
                if (m.getDeclaringClass() == Object.class) {
                    return m.invoke(this, a);
                }
                if (answered.getCount() > 0) {
                    method = m.getName();
                    args = a == null ? new Object[0] : a;
                    thread = Thread.currentThread();
                    answered.countDown();
                }
                return null;
            });
        }

        Reply await() {
            try {
                assertTrue("no answer", answered.await(20, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return this;
        }

        /** Asserts the answer is onError(code, message). */
        void isError(int code, String message) {
            List<Object> answer = new ArrayList<Object>(Arrays.asList(args));
            answer.add(0, method);
            assertEquals(Arrays.<Object>asList("onError", code, message), answer);
        }
    }

    /** The answers of a sequential upload (activities, files, backup), until its last onProgress. */
    static final class Steps extends com.melridor.bluetooth.common.callback.DataCallbacks {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        private final CountDownLatch finished = new CountDownLatch(1);

        @Override
        public void onComplete(int result, JSONArray response) {
            events.add("complete " + result + " " + response);
        }

        @Override
        public void onError(int code, String message) {
            events.add("error " + code + " " + message);
        }

        @Override
        public void onItemUploaded() {
            events.add("uploaded");
        }

        @Override
        public void onItemFailed() {
            events.add("failed");
        }

        @Override
        public void onProgress(int current, int total) {
            events.add("progress " + current + "/" + total);
            if (current == total) {
                finished.countDown();
            }
        }

        List<String> await() throws InterruptedException {
            assertTrue("not finished: " + events, finished.await(20, TimeUnit.SECONDS));
            return events;
        }
    }
}
