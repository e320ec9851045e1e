/*
 * Stand-in for the phone's camera device, where none exists (Robolectric): a CameraX configuration (camera2's, with
 * its camera factory and stream sizes replaced) whose factory offers one back camera, and a front one when asked.
 * Its cameras take CameraX's use cases as a camera2 device would: ImageAnalysis gets YUV_420_888 frames (about five
 * a second) and ImageCapture's takePicture a JPEG, both made from the image file the stand-in is given; torch, zoom
 * and focus requests are kept in the camera's CameraControl and shown in its CameraInfo. The preview surface is
 * never drawn. Install it before CameraX starts:
 *     ProcessCameraProvider.configureInstance(StandInCamera.config(imageFile, false))
 */
package standin.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraIdentifier;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.DynamicRange;
import androidx.camera.core.ExposureState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImageReaderProxyProvider;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.TorchState;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.concurrent.CameraCoordinator;
import androidx.camera.core.impl.AttachedSurfaceInfo;
import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.camera.core.impl.CameraControlInternal;
import androidx.camera.core.impl.CameraDeviceSurfaceManager;
import androidx.camera.core.impl.CameraFactory;
import androidx.camera.core.impl.CameraInfoInternal;
import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.ConstantObservable;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.EncoderProfilesProvider;
import androidx.camera.core.impl.ImageAnalysisConfig;
import androidx.camera.core.impl.ImageCaptureConfig;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.impl.LiveDataObservable;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.Observable;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.Quirks;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.StreamSpec;
import androidx.camera.core.impl.StreamUseCase;
import androidx.camera.core.impl.SurfaceConfig;
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.Timebase;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;
import androidx.camera.core.impl.utils.CameraOrientationUtil;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.core.internal.ImmutableZoomState;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import com.google.common.util.concurrent.ListenableFuture;
import androidx.exifinterface.media.ExifInterface;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class StandInCamera {
    /** Output sizes of both cameras (4:3 and 16:9), largest first */
    static final List<Size> SIZES = Arrays.asList(new Size(1280, 960), new Size(1280, 720), new Size(640, 480),
            new Size(640, 360), new Size(320, 240));
    static final long FRAME_INTERVAL_MS = 200;

    /** The stand-in readers by the Surface that a capture request names */
    static final Map<Surface, Reader> READERS = new ConcurrentHashMap<>();

    private StandInCamera() {}

    /** CameraX's camera2 configuration with this stand-in's cameras, fed from [image] (JPEG, PNG...) */
    public static CameraXConfig config(File image, boolean withFrontCamera) {
        CameraXConfig camera2 = Camera2Config.defaultConfig();
        UseCaseConfigFactory.Provider useCaseDefaults = camera2.getUseCaseConfigFactoryProvider(null);
        Frames frames = new Frames(image);
        return CameraXConfig.Builder.fromConfig(camera2)
                .setCameraFactoryProvider((context, threadConfig, limiter, retryTimeout, config, calculator) ->
                        new Factory(frames, withFrontCamera))
                .setDeviceSurfaceManagerProvider((context, cameraManager, ids) -> new SurfaceManager())
                .setUseCaseConfigFactoryProvider(context -> new ReaderConfigFactory(useCaseDefaults.newInstance(context)))
                .build();
    }

    /** The image file, scaled to each asked size, as YUV_420_888 planes and as JPEG bytes */
    static final class Frames {
        private final File image;
        private final Map<Size, byte[][]> yuv = new HashMap<>();
        private final Map<String, byte[]> jpeg = new HashMap<>();

        Frames(File image) {
            this.image = image;
        }

        private Bitmap scaled(Size size) {
            Bitmap source = BitmapFactory.decodeFile(image.getPath());
            if (source == null) throw new IllegalArgumentException("Not an image: " + image);
            return Bitmap.createScaledBitmap(source, size.getWidth(), size.getHeight(), true);
        }

        /** A JPEG of the image at [size] whose EXIF orientation is [rotation], as a camera2 HAL writes it */
        synchronized byte[] jpeg(Size size, int rotation) {
            String key = size + "@" + rotation;
            byte[] bytes = jpeg.get(key);
            if (bytes == null) {
                try {
                    File file = File.createTempFile("standin", ".jpg");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        scaled(size).compress(Bitmap.CompressFormat.JPEG, 95, out);
                    }
                    ExifInterface exif = new ExifInterface(file.getPath());
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(rotation == 90
                            ? ExifInterface.ORIENTATION_ROTATE_90 : rotation == 180 ? ExifInterface.ORIENTATION_ROTATE_180
                            : rotation == 270 ? ExifInterface.ORIENTATION_ROTATE_270 : ExifInterface.ORIENTATION_NORMAL));
                    exif.saveAttributes();
                    bytes = Files.readAllBytes(file.toPath());
                    file.delete();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                jpeg.put(key, bytes);
            }
            return bytes;
        }

        /** Y, U, V planes (BT.601), each tightly packed; chroma at half width and height */
        synchronized byte[][] yuv(Size size) {
            byte[][] planes = yuv.get(size);
            if (planes == null) {
                int w = size.getWidth(), h = size.getHeight();
                int[] argb = new int[w * h];
                scaled(size).getPixels(argb, 0, w, 0, 0, w, h);
                planes = new byte[][] {new byte[w * h], new byte[w * h / 4], new byte[w * h / 4]};
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int c = argb[y * w + x];
                        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                        planes[0][y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                        if (y % 2 == 0 && x % 2 == 0) {
                            int i = (y / 2) * (w / 2) + x / 2;
                            planes[1][i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                            planes[2][i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                        }
                    }
                }
                yuv.put(size, planes);
            }
            return planes;
        }
    }

    /** One image in a stand-in reader; closing it frees its slot */
    static final class Image implements ImageProxy {
        private final Reader reader;
        private final int width, height, format;
        private final PlaneProxy[] planes;
        private final ImageInfo info;
        private Rect cropRect;
        private boolean closed;

        Image(Reader reader, int format, byte[][] data, int[] rowStrides, ImageInfo info) {
            this.reader = reader;
            this.width = reader.width;
            this.height = reader.height;
            this.format = format;
            this.info = info;
            this.cropRect = new Rect(0, 0, width, height);
            planes = new PlaneProxy[data.length];
            for (int i = 0; i < data.length; i++) {
                ByteBuffer buffer = ByteBuffer.wrap(data[i].clone());
                int rowStride = rowStrides[i];
                int pixelStride = format == ImageFormat.JPEG ? 0 : 1;
                planes[i] = new PlaneProxy() {
                    @Override public int getRowStride() { return rowStride; }
                    @Override public int getPixelStride() { return pixelStride; }
                    @Override public ByteBuffer getBuffer() { return buffer; }
                };
            }
        }

        @Override public synchronized void close() {
            if (!closed) {
                closed = true;
                reader.released();
            }
        }
        @Override public Rect getCropRect() { return cropRect; }
        @Override public void setCropRect(Rect rect) { cropRect = rect == null ? new Rect(0, 0, width, height) : rect; }
        @Override public int getFormat() { return format; }
        @Override public int getHeight() { return height; }
        @Override public int getWidth() { return width; }
        @Override public PlaneProxy[] getPlanes() { return planes; }
        @Override public ImageInfo getImageInfo() { return info; }
        /**
         * Gives null: no android.media.Image backs these images, while a camera2 reader's
         * ImageProxy wraps one, so code that reads getImage gets nothing here.
         */
        @Override public android.media.Image getImage() { return null; }
    }

    /** An image reader whose Surface the stand-in camera fills; it holds at most maxImages open images */
    static final class Reader implements ImageReaderProxy {
        final int width, height, format, maxImages;
        private final Surface surface = new Surface();
        private final ArrayDeque<Image> queue = new ArrayDeque<>();
        private int open;
        private OnImageAvailableListener listener;
        private Executor executor;

        Reader(int width, int height, int format, int maxImages) {
            this.width = width;
            this.height = height;
            this.format = format;
            this.maxImages = maxImages;
            READERS.put(surface, this);
        }

        /** Queues an image unless all slots are taken (then the frame is dropped, as a camera does) */
        void offer(Image image) {
            OnImageAvailableListener l;
            Executor e;
            synchronized (this) {
                if (open >= maxImages || !READERS.containsKey(surface)) return;
                open++;
                queue.add(image);
                l = listener;
                e = executor;
            }
            if (l != null) e.execute(() -> l.onImageAvailable(this));
        }

        synchronized void released() {
            open--;
        }

        @Override public ImageProxy acquireLatestImage() {
            Image latest;
            List<Image> older = new ArrayList<>();
            synchronized (this) {
                latest = queue.pollLast();
                older.addAll(queue);
                queue.clear();
            }
            for (Image image : older) image.close();
            return latest;
        }
        @Override public synchronized ImageProxy acquireNextImage() { return queue.pollFirst(); }
        @Override public void close() {
            READERS.remove(surface);
            List<Image> left;
            synchronized (this) {
                left = new ArrayList<>(queue);
                queue.clear();
            }
            for (Image image : left) image.close();
        }
        @Override public int getHeight() { return height; }
        @Override public int getWidth() { return width; }
        @Override public int getImageFormat() { return format; }
        @Override public int getMaxImages() { return maxImages; }
        @Override public Surface getSurface() { return surface; }
        @Override public synchronized void setOnImageAvailableListener(OnImageAvailableListener l, Executor e) {
            listener = l;
            executor = e;
        }
        @Override public synchronized void clearOnImageAvailableListener() {
            listener = null;
            executor = null;
        }
    }

    /** camera2's use-case defaults, plus: ImageAnalysis and ImageCapture read from stand-in readers */
    static final class ReaderConfigFactory implements UseCaseConfigFactory {
        private final UseCaseConfigFactory camera2;
        private final ImageReaderProxyProvider readers = (w, h, format, depth, usage) -> new Reader(w, h, format, depth);

        ReaderConfigFactory(UseCaseConfigFactory camera2) {
            this.camera2 = camera2;
        }

        @Override public Config getConfig(CaptureType captureType, int captureMode) {
            Config base = camera2.getConfig(captureType, captureMode);
            MutableOptionsBundle config = base == null ? MutableOptionsBundle.create() : MutableOptionsBundle.from(base);
            if (captureType == CaptureType.IMAGE_ANALYSIS) {
                config.insertOption(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, readers);
            } else if (captureType == CaptureType.IMAGE_CAPTURE) {
                config.insertOption(ImageCaptureConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, readers);
            }
            return OptionsBundle.from(config);
        }
    }

    /** Every stream gets the first size CameraX asks for (its choice, by the use case's target ratio or resolution) */
    static final class SurfaceManager implements CameraDeviceSurfaceManager {
        @Override public void onCamerasUpdated(List<String> cameraIds) {}

        @Override public SurfaceConfig transformSurfaceConfig(int cameraMode, String cameraId, int imageFormat,
                Size size, StreamUseCase streamUseCase) {
            SurfaceConfig.ConfigType type = imageFormat == ImageFormat.JPEG ? SurfaceConfig.ConfigType.JPEG
                    : imageFormat == ImageFormat.YUV_420_888 ? SurfaceConfig.ConfigType.YUV
                    : SurfaceConfig.ConfigType.PRIV;
            // Every stream is classed at PREVIEW size whatever size is given, where camera2 sorts
            // sizes into their size classes; the type here follows the format alone.
            return SurfaceConfig.Companion.create(type, SurfaceConfig.ConfigSize.PREVIEW);
        }

        @Override public SurfaceStreamSpecQueryResult getSuggestedStreamSpecs(int cameraMode, String cameraId,
                List<AttachedSurfaceInfo> existingSurfaces, Map<UseCaseConfig<?>, List<Size>> newUseCaseConfigs,
                boolean isPreviewStabilizationOn, boolean hasVideoCapture, boolean isFeatureComboInvocation,
                boolean findMaxSupportedFrameRate) {
            Map<UseCaseConfig<?>, StreamSpec> specs = new HashMap<>();
            for (Map.Entry<UseCaseConfig<?>, List<Size>> entry : newUseCaseConfigs.entrySet()) {
                Size size = entry.getValue().isEmpty() ? SIZES.get(2) : entry.getValue().get(0);
                specs.put(entry.getKey(), StreamSpec.builder(size).build());
            }
            Map<AttachedSurfaceInfo, StreamSpec> attached = new HashMap<>();
            for (AttachedSurfaceInfo info : existingSurfaces) attached.put(info, StreamSpec.builder(info.getSize()).build());
            // The frame rate is fixed at 30 whatever is asked, and each stream takes the first
            // size in CameraX's list with no check against the other streams, where camera2 picks
            // from the combinations its device supports.
            return new SurfaceStreamSpecQueryResult(specs, attached, 30);
        }
    }

    static final class Factory implements CameraFactory {
        private final Map<String, Device> cameras = new LinkedHashMap<>();

        Factory(Frames frames, boolean withFrontCamera) {
            cameras.put("0", new Device("0", CameraSelector.LENS_FACING_BACK, frames));
            if (withFrontCamera) cameras.put("1", new Device("1", CameraSelector.LENS_FACING_FRONT, frames));
        }

        @Override public void onCameraIdsUpdated(List<String> cameraIds) {}
        @Override public CameraInternal getCamera(String cameraId) { return cameras.get(cameraId); }
        @Override public Set<String> getAvailableCameraIds() { return new LinkedHashSet<>(cameras.keySet()); }
        /**
         * Gives null, where camera2's factory returns its camera manager.
         */
        @Override public Object getCameraManager() { return null; }
        @Override public Observable<List<CameraIdentifier>> getCameraPresenceSource() {
            List<CameraIdentifier> ids = new ArrayList<>();
            for (String id : cameras.keySet()) ids.add(CameraIdentifier.Companion.create(id));
            return ConstantObservable.withValue(ids);
        }
        @Override public CameraCoordinator getCameraCoordinator() {
            return new CameraCoordinator() {
                @Override public List<List<CameraSelector>> getConcurrentCameraSelectors() { return new ArrayList<>(); }
                @Override public List<CameraInfo> getActiveConcurrentCameraInfos() { return new ArrayList<>(); }
                @Override public void setActiveConcurrentCameraInfos(List<CameraInfo> infos) {}
                @Override public String getPairedConcurrentCameraId(String cameraId) { return null; }
                @Override public int getCameraOperatingMode() { return CAMERA_OPERATING_MODE_SINGLE; }
                @Override public void setCameraOperatingMode(int mode) {}
                @Override public void addListener(ConcurrentCameraModeListener listener) {}
                @Override public void removeListener(ConcurrentCameraModeListener listener) {}
                @Override public void shutdown() {}
                @Override public void onCamerasUpdated(List<String> cameraIds) {}
            };
        }
    }

    /** Sets a LiveData now on the main thread, else posts it there */
    static <T> void publish(MutableLiveData<T> data, T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) data.setValue(value); else data.postValue(value);
    }

    /** One camera: opens when use cases are attached, then streams to the active ones until all are detached */
    static final class Device implements CameraInternal {
        private static final float MAX_ZOOM = 4f;
        final String id;
        final int lensFacing;
        private final Frames frames;
        private final Size sensor = SIZES.get(0);
        private final LiveDataObservable<State> state = new LiveDataObservable<>();
        private final MutableLiveData<CameraState> publicState = new MutableLiveData<>(CameraState.create(CameraState.Type.CLOSED));
        private final MutableLiveData<Integer> torch = new MutableLiveData<>(TorchState.OFF);
        private final MutableLiveData<ZoomState> zoom = new MutableLiveData<>(ImmutableZoomState.create(1f, MAX_ZOOM, 1f, 0f));
        private final Set<UseCase> attached = new CopyOnWriteArraySet<>();
        private final Set<UseCase> active = new CopyOnWriteArraySet<>();
        private final Map<CameraCaptureCallback, Executor> sessionCallbacks = new ConcurrentHashMap<>();
        private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "StandInCamera");
            t.setDaemon(true);
            return t;
        });
        private ScheduledFuture<?> streaming;
        private final Control control = new Control();
        private final Info info = new Info();

        Device(String id, int lensFacing, Frames frames) {
            this.id = id;
            this.lensFacing = lensFacing;
            this.frames = frames;
            state.postValue(State.CLOSED);
        }

        @Override public synchronized void open() {
            if (streaming != null) return;
            state.postValue(State.OPEN);
            // Goes straight from CLOSED to OPEN, where a camera2 camera passes through OPENING
            // first; this camera never publishes a state other than OPEN or CLOSED, so it reports
            // no error state.
            publish(publicState, CameraState.create(CameraState.Type.OPEN));
            streaming = thread.scheduleWithFixedDelay(this::frame, FRAME_INTERVAL_MS, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }

        @Override public synchronized void close() {
            if (streaming == null) return;
            streaming.cancel(false);
            streaming = null;
            state.postValue(State.CLOSED);
            publish(publicState, CameraState.create(CameraState.Type.CLOSED));
        }

        @Override public ListenableFuture<Void> release() {
            close();
            state.postValue(State.RELEASED);
            return Futures.immediateFuture(null);
        }

        @Override public Observable<State> getCameraState() { return state; }

        @Override public void attachUseCases(Collection<UseCase> useCases) {
            for (UseCase useCase : useCases) {
                if (attached.add(useCase)) {
                    useCase.onSessionStart();
                    useCase.onCameraControlReady();
                }
            }
            if (!attached.isEmpty()) open();
        }

        @Override public void detachUseCases(Collection<UseCase> useCases) {
            for (UseCase useCase : useCases) {
                active.remove(useCase);
                if (attached.remove(useCase)) useCase.onSessionStop();
            }
            if (attached.isEmpty()) close();
        }

        @Override public void onUseCaseActive(UseCase useCase) { active.add(useCase); }
        @Override public void onUseCaseInactive(UseCase useCase) { active.remove(useCase); }
        @Override public void onUseCaseUpdated(UseCase useCase) {}
        @Override public void onUseCaseReset(UseCase useCase) {}
        @Override public CameraControlInternal getCameraControlInternal() { return control; }
        @Override public CameraInfoInternal getCameraInfoInternal() { return info; }

        /** The stand-in reader behind a use case's surface, once that surface is there */
        private static Reader readerOf(DeferrableSurface surface) {
            ListenableFuture<Surface> future = surface.getSurface();
            if (!future.isDone()) return null;
            try {
                return READERS.get(future.get());
            } catch (Exception e) {
                return null;
            }
        }

        private ImageInfo imageInfo(TagBundle tags) {
            int rotation = info.getSensorRotationDegrees();
            return ImmutableImageInfo.create(tags, System.nanoTime(), rotation, new android.graphics.Matrix(), 0);
        }

        /** One repeating frame to every active stream with a stand-in reader; then the capture results */
        private void frame() {
            int frameId = 0;
            for (UseCase useCase : active) {
                SessionConfig session = useCase.getSessionConfig();
                for (DeferrableSurface surface : session.getRepeatingCaptureConfig().getSurfaces()) {
                    Reader reader = readerOf(surface);
                    if (reader == null) continue;
                    Size size = new Size(reader.width, reader.height);
                    int w = reader.width;
                    reader.offer(new Image(reader, ImageFormat.YUV_420_888, frames.yuv(size), new int[] {w, w / 2, w / 2},
                            imageInfo(TagBundle.emptyBundle())));
                }
                frameId = session.getRepeatingCaptureConfig().getId();
                for (CameraCaptureCallback callback : session.getRepeatingCameraCaptureCallbacks()) {
                    // These results carry no metadata, unlike camera2's, which hold the frame's
                    // timestamp and its focus, exposure and white-balance states.
                    callback.onCaptureCompleted(frameId, CameraCaptureResult.EmptyCameraCaptureResult.create());
                }
            }
            if (active.isEmpty()) return;
            int id = frameId;
            sessionCallbacks.forEach((callback, executor) ->
                    executor.execute(() -> callback.onCaptureCompleted(id, CameraCaptureResult.EmptyCameraCaptureResult.create())));
        }

        /** A still capture: a JPEG of the image to each stand-in reader the request names */
        private void capture(CaptureConfig request) {
            int rotation = request.getImplementationOptions().retrieveOption(CaptureConfig.OPTION_ROTATION, 0);
            for (CameraCaptureCallback callback : request.getCameraCaptureCallbacks()) callback.onCaptureStarted(request.getId());
            for (DeferrableSurface surface : request.getSurfaces()) {
                Reader reader = readerOf(surface);
                if (reader == null) continue;
                reader.offer(new Image(reader, ImageFormat.JPEG, new byte[][] {frames.jpeg(new Size(reader.width, reader.height), rotation)},
                        new int[] {0}, imageInfo(request.getTagBundle())));
            }
            for (CameraCaptureCallback callback : request.getCameraCaptureCallbacks()) {
                callback.onCaptureCompleted(request.getId(), CameraCaptureResult.EmptyCameraCaptureResult.create());
            }
        }

        final class Control implements CameraControlInternal {
            private int flashMode;
            private Config interop = OptionsBundle.emptyBundle();

            @Override public ListenableFuture<Void> enableTorch(boolean on) {
                if (!info.hasFlashUnit()) return Futures.immediateFailedFuture(new IllegalStateException("No flash unit"));
                publish(torch, on ? TorchState.ON : TorchState.OFF);
                return Futures.immediateFuture(null);
            }
            @Override public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
                // Reports focus success at once for any action, where camera2 completes only after
                // its focus scan and may report that focus failed.
                return Futures.immediateFuture(FocusMeteringResult.create(true));
            }
            @Override public ListenableFuture<Void> cancelFocusAndMetering() { return Futures.immediateFuture(null); }
            @Override public ListenableFuture<Void> setZoomRatio(float ratio) {
                if (ratio < 1f || ratio > MAX_ZOOM) {
                    return Futures.immediateFailedFuture(new IllegalArgumentException("Zoom ratio out of range: " + ratio));
                }
                publish(zoom, ImmutableZoomState.create(ratio, MAX_ZOOM, 1f, (ratio - 1f) / (MAX_ZOOM - 1f)));
                return Futures.immediateFuture(null);
            }
            @Override public ListenableFuture<Void> setLinearZoom(float linear) { return setZoomRatio(1f + linear * (MAX_ZOOM - 1f)); }
            /**
             * Ignores the index and gives 0 at once; camera2 fails the future when the index lies
             * outside the compensation range, which here is 0 to 0 (see getExposureState).
             */
            @Override public ListenableFuture<Integer> setExposureCompensationIndex(int value) { return Futures.immediateFuture(0); }
            @Override public int getFlashMode() { return flashMode; }
            @Override public void setFlashMode(int flashMode) { this.flashMode = flashMode; }
            @Override public void addZslConfig(SessionConfig.Builder builder) {}
            @Override public void clearZslConfig() {}
            @Override public void setZslDisabledByUserCaseConfig(boolean disabled) {}
            @Override public boolean isZslDisabledByByUserCaseConfig() { return true; }
            @Override public ListenableFuture<List<Void>> submitStillCaptureRequests(List<CaptureConfig> requests,
                    int captureMode, int flashType) {
                if (streaming == null) {
                    return Futures.immediateFailedFuture(new IllegalStateException("Camera is not open"));
                }
                thread.execute(() -> {
                    for (CaptureConfig request : requests) capture(request);
                });
                // The future completes before the captures have run on the camera thread, where
                // camera2's completes only once each capture is done or has failed.
                return Futures.immediateFuture(new ArrayList<>(Collections.nCopies(requests.size(), null)));
            }
            @Override public SessionConfig getSessionConfig() { return SessionConfig.defaultEmptySessionConfig(); }
            @Override public void addInteropConfig(Config config) { interop = config; }
            @Override public void clearInteropConfig() { interop = OptionsBundle.emptyBundle(); }
            @Override public Config getInteropConfig() { return interop; }
        }

        final class Info implements CameraInfoInternal {
            /**
             * Every camera, front included, reports a fixed sensor orientation of 90 degrees,
             * where camera2 reads it from the device.
             */
            private final int sensorOrientation = 90;

            @Override public String getCameraId() { return id; }
            @Override public int getLensFacing() { return lensFacing; }
            /**
             * Gives this Info, where camera2 gives the camera's CameraCharacteristics, so code
             * that casts the result to CameraCharacteristics throws here.
             */
            @Override public Object getCameraCharacteristics() { return this; }
            @Override public Object getPhysicalCameraCharacteristics(String physicalCameraId) { return null; }
            @Override public void addSessionCaptureCallback(Executor executor, CameraCaptureCallback callback) {
                sessionCallbacks.put(callback, executor);
            }
            @Override public void removeSessionCaptureCallback(CameraCaptureCallback callback) { sessionCallbacks.remove(callback); }
            @Override public Quirks getCameraQuirks() { return new Quirks(new ArrayList<>()); }
            @Override public EncoderProfilesProvider getEncoderProfilesProvider() { return EncoderProfilesProvider.EMPTY; }
            @Override public Timebase getTimebase() { return Timebase.UPTIME; }
            @Override public Set<Integer> getSupportedOutputFormats() {
                return new LinkedHashSet<>(Arrays.asList(ImageFormat.PRIVATE, ImageFormat.YUV_420_888, ImageFormat.JPEG));
            }
            @Override public List<Size> getSupportedResolutions(int format) { return new ArrayList<>(SIZES); }
            @Override public List<Size> getSupportedHighResolutions(int format) { return new ArrayList<>(); }
            @Override public Set<DynamicRange> getSupportedDynamicRanges() { return Collections.singleton(DynamicRange.SDR); }
            @Override public boolean isHighSpeedSupported() { return false; }
            @Override public Set<Range<Integer>> getSupportedHighSpeedFrameRateRanges() { return new LinkedHashSet<>(); }
            @Override public Set<Range<Integer>> getSupportedHighSpeedFrameRateRangesFor(Size size) { return new LinkedHashSet<>(); }
            @Override public List<Size> getSupportedHighSpeedResolutions() { return new ArrayList<>(); }
            @Override public List<Size> getSupportedHighSpeedResolutionsFor(Range<Integer> fpsRange) { return new ArrayList<>(); }
            @Override public Rect getSensorRect() { return new Rect(0, 0, sensor.getWidth(), sensor.getHeight()); }
            @Override public boolean isPreviewStabilizationSupported() { return false; }
            @Override public boolean isVideoStabilizationSupported() { return false; }
            @Override public int getSensorRotationDegrees() { return getSensorRotationDegrees(Surface.ROTATION_0); }
            @Override public int getSensorRotationDegrees(int relativeRotation) {
                return CameraOrientationUtil.getRelativeImageRotation(
                        CameraOrientationUtil.surfaceRotationToDegrees(relativeRotation), sensorOrientation,
                        lensFacing == CameraSelector.LENS_FACING_BACK);
            }
            @Override public boolean hasFlashUnit() { return lensFacing == CameraSelector.LENS_FACING_BACK; }
            @Override public LiveData<Integer> getTorchState() { return torch; }
            @Override public LiveData<ZoomState> getZoomState() { return zoom; }
            @Override public ExposureState getExposureState() {
                return new ExposureState() {
                    @Override public int getExposureCompensationIndex() { return 0; }
                    @Override public Range<Integer> getExposureCompensationRange() { return new Range<>(0, 0); }
                    @Override public Rational getExposureCompensationStep() { return Rational.ZERO; }
                    @Override public boolean isExposureCompensationSupported() { return false; }
                };
            }
            @Override public LiveData<CameraState> getCameraState() { return publicState; }
            /**
             * Reports the fake implementation type, where CameraX's camera2 cameras report the
             * camera2 type.
             */
            @Override public String getImplementationType() { return CameraInfo.IMPLEMENTATION_TYPE_FAKE; }
        }
    }
}
