/*
 * Robolectric tests for MainActivity: each test launches it through the launcher intent, then
 * drives it by clicks and by accelerometer events sent to the shadow sensor manager. The tests
 * read the images shown, the private image arrays and player by reflection, and the hand rules
 * through the private YakuHantei. Tests that need shaking must add the accelerometer before
 * launch, because the activity registers its listener while being set up. The dice sound is
 * registered with the shadow media player before every test.
 */
package jp.belnorex.chinchiro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

/**
 * Tests run on a 360 by 640 dp screen, so the first test checks that the layout fits that size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest {

	/**
	 * Index i holds face i + 1; Arrays.binarySearch on this array only gives valid indexes if
	 * these ids are in ascending order.
	 */
	private static final int[] FACES = {R.drawable.d1, R.drawable.d2, R.drawable.d3,
			R.drawable.d4, R.drawable.d5, R.drawable.d6};
	/**
	 * Index h - 1 holds the image for hand h, so HANDS[0] is y1 and HANDS[10] is y11.
	 */
	private static final int[] HANDS = {R.drawable.y1, R.drawable.y2, R.drawable.y3,
			R.drawable.y4, R.drawable.y5, R.drawable.y6, R.drawable.y7, R.drawable.y8,
			R.drawable.y9, R.drawable.y10, R.drawable.y11};

	/**
	 * JUnit builds a new instance per test, so each test gets a fresh accelerometer that no sensor
	 * manager knows until addSensor is called.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final ShadowSensorManager sensors =
			shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	@Before
	public void knowTheSound() {
		// The host's media player plays only the sources it is told of.
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.dice),
				new ShadowMediaPlayer.MediaInfo(150, 0));
	}

	/** Starts the activity that the manifest names for the launcher. */
	private ActivityController<MainActivity> launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails when the manifest does not route the launcher to MainActivity.
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static int shown(ImageView view) {
		// Gives 0 for an empty view, which the shake tests use as "nothing thrown yet"; any
		// drawable other than a BitmapDrawable makes the cast fail.
		return view.getDrawable() == null ? 0 : resId(((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	private static int resId(Bitmap bitmap) {
		return shadowOf(bitmap).getCreatedFromResId();
	}

	private static Object field(MainActivity activity, String name) throws Exception {
		// Reads private fields by exact name, so renaming one in the activity breaks these tests.
		Field field = MainActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(activity);
	}

	private void readings(float y, int count) {
		for (int i = 0; i < count; i++) {
			// Each event has only a y value, with x and z at 0, and timestamps restart at 0 on
			// each call.
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] {0, y, 0}).setTimestamp(i).build());
		}
	}

	@Test
	public void startShowsPushWithEveryViewImageAndTheSound() throws Exception {
		MainActivity activity = launch().get();

		assertEquals(R.drawable.msg1, shown((ImageButton) activity.findViewById(R.id.ImageButton1)));
		assertEquals(R.drawable.title, shown((ImageView) activity.findViewById(R.id.imageView1)));
		assertEquals(R.drawable.wan, shown((ImageView) activity.findViewById(R.id.imageView2)));
		// Each view must be shown and lie wholly within the window, so no part is cut off on this
		// screen.
		int[] ids = {R.id.TextView2, R.id.imageView1, R.id.imageView6, R.id.imageView2, R.id.imageView3,
				R.id.imageView4, R.id.imageView5, R.id.ImageButton1, R.id.TextView3};
		View root = activity.getWindow().getDecorView();
		for (int id : ids) {
			View view = activity.findViewById(id);
			Rect rect = new Rect();
			assertTrue(view.isShown() && view.getGlobalVisibleRect(rect));
			assertTrue(rect.bottom <= root.getHeight() && rect.right <= root.getWidth());
		}

		int[] buttons = {R.drawable.msg1, R.drawable.msg2};
		// Each preloaded array must hold exactly the listed resources in the listed order.
		Bitmap[][] images = {(Bitmap[]) field(activity, "btnImages"),
				(Bitmap[]) field(activity, "saiImages"), (Bitmap[]) field(activity, "yakuImages")};
		int[][] expected = {buttons, FACES, HANDS};
		for (int i = 0; i < images.length; i++) {
			int[] loaded = new int[images[i].length];
			for (int j = 0; j < loaded.length; j++) {
				loaded[j] = resId(images[i][j]);
			}
			assertArrayEquals(expected[i], loaded);
		}
		assertNotNull(field(activity, "mp"));
	}

	@Test
	public void pushArmsAThrowOnce() {
		ImageButton button = launch().get().findViewById(R.id.ImageButton1);
		button.performClick();
		assertEquals(R.drawable.msg2, shown(button));
		// A second click leaves the armed image in place rather than switching it back.
		button.performClick();
		assertEquals(R.drawable.msg2, shown(button));
	}

	@Test
	public void aSharpShakeThrowsOnceWithTheSoundAndTheHandOfTheRules() throws Exception {
		sensors.addSensor(accelerometer);
		MainActivity activity = launch().get();
		MediaPlayer mp = (MediaPlayer) field(activity, "mp");
		ImageButton button = activity.findViewById(R.id.ImageButton1);
		ImageView[] dice = {activity.findViewById(R.id.imageView3), activity.findViewById(R.id.imageView4),
				activity.findViewById(R.id.imageView5)};
		ImageView hand = activity.findViewById(R.id.imageView6);
		button.performClick();
		// The position is moved off 0, so reading 0 after the throw shows that the sound was
		// rewound before playing.
		shadowOf(mp).setCurrentPosition(100);

		// From rest the filtered y passes -13 at the tenth reading of -20, not before.
		readings(-20, 9);
		assertEquals(0, shown(dice[0]));
		assertFalse(mp.isPlaying());
		readings(-20, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(mp.isPlaying());
		assertEquals(0, mp.getCurrentPosition());
		int[] faces = new int[3];
		for (int i = 0; i < 3; i++) {
			// binarySearch turns the shown resource into the face index 0 to 5, and a negative
			// result means the die shows no face.
			faces[i] = Arrays.binarySearch(FACES, shown(dice[i]));
			assertTrue(faces[i] >= 0);
		}
		int handShown = shown(hand);
		// The hand shown must be the one the rules give for the three faces shown.
		assertEquals(HANDS[hand(activity, faces[0] + 1, faces[1] + 1, faces[2] + 1) - 1], handShown);
		// The button is back to its unarmed image, so the throw has used up the arming.
		assertEquals(R.drawable.msg1, shown(button));

		// The hand is cleared so the next steps can tell whether a new throw happened.
		hand.setImageDrawable(null);
		// Ten more sharp readings throw nothing without a new click.
		readings(-20, 10);
		assertEquals(0, shown(hand));
		button.performClick();
		// A single reading is enough here, because the test expects the twenty readings before it
		// to have kept the filtered y past the limit.
		readings(-20, 1);
		assertTrue(shown(hand) != 0);
	}

	@Test
	public void aSlowReadingThrowsNothing() {
		sensors.addSensor(accelerometer);
		MainActivity activity = launch().get();
		ImageButton button = activity.findViewById(R.id.ImageButton1);
		button.performClick();
		// A steady reading at about gravity, even a hundred times, must not throw, and the button
		// stays armed.
		readings(-9.8f, 100);
		assertNull(((ImageView) activity.findViewById(R.id.imageView6)).getDrawable());
		assertEquals(R.drawable.msg2, shown(button));
	}

	/** The hand, 1 to 11 for y1 to y11, that the activity's rules give for three faces 1 to 6. */
	private static int hand(MainActivity activity, int face1, int face2, int face3) throws Exception {
		Method rules = MainActivity.class.getDeclaredMethod("YakuHantei", int.class, int.class, int.class);
		rules.setAccessible(true);
		// The faces are made 0-based for the call and the result 1-based; for example hand(1, 1,
		// 1) calls YakuHantei(0, 0, 0), which must give 0 to return 1.
		return (Integer) rules.invoke(activity, face1 - 1, face2 - 1, face3 - 1) + 1;
	}

	@Test
	public void handsFollowTheRules() throws Exception {
		MainActivity activity = launch().get();
		assertEquals(1, hand(activity, 1, 1, 1));
		assertEquals(2, hand(activity, 5, 5, 5));
		// Faces come in mixed order here, so the rules must not depend on the order of the dice.
		assertEquals(3, hand(activity, 5, 6, 4));
		// A pair scores by its odd face f: y(10 - f).
		assertEquals(4, hand(activity, 2, 2, 6));
		assertEquals(5, hand(activity, 5, 3, 3));
		assertEquals(6, hand(activity, 1, 4, 1));
		assertEquals(7, hand(activity, 6, 6, 3));
		assertEquals(8, hand(activity, 2, 4, 4));
		assertEquals(9, hand(activity, 6, 1, 6));
		assertEquals(11, hand(activity, 3, 1, 2));
		// Three different faces that form no other listed hand give 10.
		assertEquals(10, hand(activity, 1, 3, 5));
	}

	@Test
	public void theListenerLivesFromResumeToStopAndTheSoundUntilDestroy() throws Exception {
		sensors.addSensor(accelerometer);
		ActivityController<MainActivity> controller = launch();
		MediaPlayer mp = (MediaPlayer) field(controller.get(), "mp");
		assertTrue(sensors.hasListener(controller.get(), accelerometer));
		// After pause and stop the activity must hold no listener at all.
		controller.pause().stop();
		assertFalse(sensors.hasListener(controller.get()));
		controller.destroy();
		// Destroy must release the player, which the shadow reports as the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
	}

	@Test
	public void withoutAnAccelerometerTheAppStartsArmsAndRegistersNothing() {
		ImageButton button = launch().get().findViewById(R.id.ImageButton1);
		button.performClick();
		assertEquals(R.drawable.msg2, shown(button));
		// No accelerometer was added, so no listener is registered and the click still arms a
		// throw.
		assertTrue(sensors.getListeners().isEmpty());
	}
}
