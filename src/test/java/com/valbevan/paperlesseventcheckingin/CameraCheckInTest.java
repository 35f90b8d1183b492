/*
 * Tests camera check-in without a real camera. It reaches the screen's barcode detector by
 * reflection and pushes detections into the processor registered on it. It then checks that only
 * the first code of a burst is checked in, until the restart button is pressed.
 */
package com.valbevan.paperlesseventcheckingin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.valbevan.paperlesseventcheckingin.Models.Control;
import com.valbevan.paperlesseventcheckingin.Models.Guest;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

public class CameraCheckInTest extends AppTest {

    private Detector.Processor<Barcode> processor;

    /** Hands one frame's detection to the processor the screen registered on its detector. */
    @SuppressWarnings("unchecked")
    private void detect(String code) throws Exception {
        // The processor is looked up on the first call only and reused for later frames.
        if (processor == null) {
            Object screen = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
            // This depends on the screen's private field being named barcodeDetector.
            Field detectorField = screen.getClass().getDeclaredField("barcodeDetector");
            detectorField.setAccessible(true);
            Object detector = detectorField.get(screen);
            // The detector's processor sits in a private field. That field is found by its type,
            // not its name, and if several match, the last one wins.
            for (Field field : Detector.class.getDeclaredFields()) {
                if (field.getType() == Detector.Processor.class) {
                    field.setAccessible(true);
                    processor = (Detector.Processor<Barcode>) field.get(detector);
                }
            }
        }
        Barcode barcode = new Barcode();
        barcode.displayValue = code;
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, barcode);
        // Sends a single-item array with empty frame metadata, flagged as coming from an
        // operational detector.
        processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
    }

    @Test
    public void detectedCodeChecksInOnceUntilRestart() throws Exception {
        // The permission and a registered back camera let the screen open a camera source.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Control control = control();
        control.setUsingCamera(true);
        control.setUsingLocal(true);
        Guest ann = guest("E1", today(), "1001", "Ann");
        Guest bob = guest("E1", today(), "1002", "Bob");
        launch();
        // While the camera is in use, the typed code field is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.etQRCodeValue).getVisibility());

        ShadowSurfaceView surfaceView = Shadow.extract(activity.findViewById(R.id.surfaceView));
        // The fake holder never reports a surface on its own, so each registered callback is told
        // directly, as a device would do.
        for (SurfaceHolder.Callback callback : surfaceView.getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getFakeSurfaceHolder());
        }

        // A second frame arrives before the screen has handled the first.
        detect("1001");
        // 1002 arrives before 1001 has been handled. Only 1001 may be checked in and shown.
        detect("1002");
        waitFor(ann::isCheckedIn);
        assertEquals("1001", text(R.id.txtBarcodeValue));
        assertEquals(1, ann.getInOuts().size());

        detect("1002");
        // A third frame is still ignored: the second guest is not checked in while the first code
        // stays on screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bob.isCheckedIn());
        assertEquals("1001", text(R.id.txtBarcodeValue));

        // Pressing restart makes the screen accept detections again.
        activity.findViewById(R.id.btnReStart).performClick();
        detect("1002");
        waitFor(bob::isCheckedIn);
    }
}
