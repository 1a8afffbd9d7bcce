/*
 * Started services run only when settle is called, not when startService is, and every service is
 * kept until the Application changes; durations come from reading a whole source, and only MP3 or
 * WAV.
 */
package com.mivorio.dev468896.app507411;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for the part of the Android host that runs services, which Robolectric leaves to its
 * caller: it runs each started service as Android would (a service is created once and gets
 * onStartCommand on the main thread; an IntentService handles its intents in order on its own
 * worker thread and is destroyed once it has stopped itself), hands the bound services' binders
 * to bindService, and gives Robolectric's MediaPlayer stand-in the media info a device's player
 * would find at each source.
 */
public final class ServiceHost {
	private static final Map<String, ServiceController<?>> running = new HashMap<>();
	/** The start id of the last intent each running IntentService was given. */
	private static final Map<String, Integer> lastStartIds = new HashMap<>();
	/** Bitrates in kbit/s by the index in an MPEG audio layer III frame header, for MPEG 1 and MPEG 2 / 2.5. */
	private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
	private static Application app;
	private static int startId;

	private ServiceHost() {
	}

	/** Creates the services the screens bind to and answers media info from what each source points at. */
	public static void install() {
		ShadowMediaPlayer.setMediaInfoProvider(ServiceHost::mediaInfo);
		bindable(AudioService.class, "com.mivorio.dev468896.app507411.audio.action.START",
				"com.mivorio.dev468896.app507411.audio.action.PLAY");
		bindable(AudioCacheService.class, "com.mivorio.dev468896.app507411.AudioCache.action.START");
	}

	/** Hands the service's binder to bindService for an intent naming it, with no action or one of these. */
	public static void bindable(Class<? extends Service> cls, String... actions) {
		Service service = get(cls);
		ComponentName name = new ComponentName(app, cls);
		// onBind is called once, with a plain intent, and that one binder is handed out for every
		// action; Android passes the binding intent itself to onBind.
		IBinder binder = service.onBind(new Intent(app, cls));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), name, binder);
		for (String action : actions) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls), name, binder);
		}
	}

	/** The running instance of a service, created if it doesn't run yet. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T get(Class<T> cls) {
		application();
		ServiceController<?> controller = running.get(cls.getName());
		if (controller == null) {
			// A service created here only for binding keeps running until the Application changes,
			// whereas Android destroys it once no client is bound.
			controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
			running.put(cls.getName(), controller);
		}
		return (T) controller.get();
	}

	/**
	 * Runs the started services and the main looper until nothing has happened for 300 ms with no
	 * IntentService busy and no AsyncTask running (their results reach the main looper when they
	 * end), or until the time is up.
	 */
	public static void settle(long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		int quiet = 0;
		while (quiet < 6 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(application()).getNextStartedService();
			boolean busy = intentServicesBusy();
			if (intent != null) {
				run(intent);
				quiet = 0;
			} else {
				quiet = busy || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0 ? 0 : quiet + 1;
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Gives the intent to its service, created if it doesn't run; an IntentService queues it for its worker thread. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void run(Intent intent) {
		try {
			Class cls = Class.forName(intent.getComponent().getClassName());
			get(cls);
			running.get(cls.getName()).withIntent(intent).startCommand(0, ++startId);
			if (IntentService.class.isAssignableFrom(cls)) {
				lastStartIds.put(cls.getName(), startId);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Destroys each IntentService that has handled its last intent (it then stops itself with that
	 * intent's start id), as Android does; tells whether one is still busy.
	 */
	private static boolean intentServicesBusy() {
		boolean busy = false;
		for (Iterator<Map.Entry<String, Integer>> it = lastStartIds.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, Integer> last = it.next();
			ServiceController<?> controller = running.get(last.getKey());
			if (shadowOf(controller.get()).getStopSelfId() == last.getValue()) {
				it.remove();
				running.remove(last.getKey());
				controller.destroy();
			} else {
				busy = true;
			}
		}
		return busy;
	}

	/**
	 * The media info for a source: the duration of the audio its address (through the JVM's proxy
	 * setting) or file path holds, or none when it can't be opened or holds no MP3 or WAV audio;
	 * the stand-in's setDataSource then throws, and the player fails.
	 */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		try {
			// DataSource keeps the address or path it was made from in a private field
			Field address = DataSource.class.getDeclaredField("dataSource");
			address.setAccessible(true);
			byte[] bytes = read((String) address.get(source));
			int duration = mp3Duration(bytes);
			if (duration < 0) {
				AudioInputStream wav = AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes));
				duration = (int) (wav.getFrameLength() * 1000 / wav.getFormat().getFrameRate());
			}
			return new ShadowMediaPlayer.MediaInfo(duration, 0);
		} catch (IOException | UnsupportedAudioFileException e) {
			return null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] read(String address) throws IOException {
		if (!address.contains("://")) {
			return Files.readAllBytes(Paths.get(address));
		}
		URLConnection connection = new URL(address).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * The duration in ms of MP3 bytes from the bitrate in the first frame header, after any ID3v2
	 * tag, and the byte count; -1 when no MPEG audio layer III frame starts there.
	 */
	private static int mp3Duration(byte[] b) {
		int start = 0;
		if (b.length >= 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
			start = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | b[9] & 0x7f);
		}
		if (start + 3 >= b.length || (b[start] & 0xff) != 0xff || (b[start + 1] & 0xe6) != 0xe2) {
			return -1;
		}
		int version = b[start + 1] >> 3 & 3;
		int index = (b[start + 2] & 0xff) >> 4;
		if (version == 1 || index == 0 || index == 15) {
			return -1;
		}
		// Only the first frame's bitrate is used over the whole byte count, so a variable-bitrate
		// file gets an estimate rather than its true length.
		return (int) ((b.length - start) * 8L / (version == 3 ? MPEG1_KBPS : MPEG2_KBPS)[index]);
	}

	private static Application application() {
		Application current = RuntimeEnvironment.getApplication();
		if (current != app) {
			// a new run: the services of the last one, and their local receivers, are gone
			app = current;
			running.clear();
			lastStartIds.clear();
			try {
				Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
				instance.setAccessible(true);
				instance.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return app;
	}
}
