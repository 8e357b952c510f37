/*
 * Checks a BLE adapter for newer firmware and installs it. checkVersion connects, reads the
 * version and model characteristics and asks the update service for matching releases.
 * compareVersions downloads a newer image, stores its path and asks the user whether to update.
 * updateFirmware then reboots a legacy device into its bootloader if needed and streams the image
 * through DFULoader, showing progress in the shared ProgressDialog. checkVersion must run first
 * because it builds the Retrofit client that the download reuses. writeFirmware re-sends a stored
 * image without checking versions.
 */
package com.callazo.ui;

import com.callazo.ble.BleDevice;
import com.callazo.comms.BmEndpoints;
import com.callazo.data.EmaxDevice;
import com.callazo.data.Progress;
import com.callazo.data.UpdateInfo;
import com.callazo.dfu.DFULoader;
import com.callazo.dfu.FirmwareLoader;
import com.callazo.graphics.TextStyle;
import com.callazo.logging.CJLog;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class FirmwareUpdater
{
	/**
	 * Characteristic read after the version; its text is sent to the update service as the model.
	 */
	public static final String MODEL_UUID = "00002A24-0000-1000-8000-00805f9b34fb";
	private final BlueMAXAppDelegate delegate;
	private ProgressDialog feedback;
	/**
	 * Firmware version in tenths, so 2.5 is held as 25.
	 */
	int version;
	String model;
	private Disposable updateDisposable;
	private Retrofit retrofit;
	private BleDevice device;
	/**
	 * Set only after a successful download in compareVersions, and read by updateFirmware.
	 */
	FirmwareLoader loader;

	public FirmwareUpdater(BlueMAXAppDelegate delegate, String address)
	{
		this.delegate = delegate;
		device = delegate.getDevice(address);
		// The same progress dialog serves both updateFirmware and writeFirmware; its first message
		// is set before it is shown.
		feedback = new ProgressDialog("Updating firmware");
		feedback.onProgress("Rebooting to update mode");
	}

	public void checkVersion()
	{
		// The bluemax.update.url system property can override the base URL; the client is kept for
		// the download in compareVersions.
		retrofit = new Retrofit.Builder()
				.baseUrl(System.getProperty("bluemax.update.url", "https://updates.example/"))
				.addConverterFactory(GsonConverterFactory.create())
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build();

		// Each step needs the connection and services from the steps before it, so they run in
		// sequence. The chain stops early if the user dismisses the cancel dialog, and errors go
		// to closeDevice.
		device.getConnector()
				.subscribeOn(Schedulers.io())
				.andThen(device.discoverServices())
				.flatMap(s -> device.getReader(EmaxDevice.VERSION_UUID))
				.flatMap(characteristicData ->
				{
					// The characteristic holds a decimal string; scaling by ten and truncating
					// gives an integer, so "2.5" becomes 25.
					version = (int) (Float.parseFloat(new String(characteristicData.data)) * 10);
					return device.getReader(MODEL_UUID);
				})
				.flatMap(characteristicData ->
				{
					model = new String(characteristicData.data);
					return retrofit.create(BmEndpoints.class).getUpdateInfo(model, version);
				})
				.takeUntil(delegate.cancelDialog("Checking for firmware updates"))
				.observeOn(delegate.getMainScheduler())
				.subscribe(this::compareVersions, this::closeDevice);
	}

	/**
	 * Only the first entry is used. An empty list or a null entry disconnects the device. A
	 * download starts only when the server version is higher than the device's, for example 26
	 * against 25.
	 */
	private void compareVersions(List<UpdateInfo> infolist)
	{
		if(infolist.size() == 0)
		{
			closeDevice(null);
			delegate.toast("Current version is %.1f - no firmware update available", version / 10.0f);
		}
		else
		{
			UpdateInfo updateInfo = infolist.get(0);
			if(updateInfo == null)
				closeDevice(null);
			else
			{
				CJLog.logMsg("Model %s, version %s, updateinfo %s", model, version, updateInfo);

				if(version<updateInfo.getVersion())
				{
					// The dialog emits the chosen item; updateFirmware treats DialogData.CANCEL as
					// a refusal and anything else as consent.
					DialogData dialogData = new DialogData(DialogData.Type.ALERT, "Update firmware", new DialogItem(DialogItem.Style.BUTTON, "Update"), DialogData.CANCEL);
					String message = String.format(Locale.US, "A firmware update is available for BlueMAX adapter %s.\nThe current version is %.1f and version %.1f is available.\nChanges include:\n%s\n",
							device.getName(),
							version / 10.0f, updateInfo.getVersion() / 10.0f, updateInfo.getChanges());
					DialogItem item = new DialogItem(message);
					item.setTextStyle(new TextStyle(18f));
					dialogData.addItem(item);
					// The file is written on an io thread; the dialog shows on the main thread.
					retrofit.create(BmEndpoints.class).downloadFile(updateInfo.getUrl())
							.observeOn(Schedulers.io())
							.flatMap(body ->
							{
								File firmwareDir = new File(delegate.getDataDirectory(), "Firmware");
								//noinspection ResultOfMethodCallIgnored
								firmwareDir.mkdirs();
								// The server-supplied name is checked so the file cannot land
								// outside the Firmware directory.
								File firmwareFile = resolveInside(firmwareDir, updateInfo.getFilename());
								byte[] data = body.bytes();
								FileOutputStream stream = new FileOutputStream(firmwareFile);
								stream.write(data);
								stream.close();
								loader = new FirmwareLoader(firmwareFile.getPath());
								// The path is keyed by device address so writeFirmware can later
								// reload the same image for this device.
								delegate.getDefaultDataStore().putString("firmware-" + device.getAddress(), firmwareFile.getPath());
								// The user is asked only after the image is on disk and loader is
								// set.
								return dialogData.show();
							})
							.subscribeOn(Schedulers.io())
							.observeOn(delegate.getMainScheduler())
							.doOnDispose(() -> closeDevice(null))
							.subscribe(this::updateFirmware, this::closeDevice);
				}
			}
		}
	}

	/**
	 * Throws IOException when the canonical path of name leaves dir: "fw.bin" passes, while
	 * "../fw.bin" fails. The trailing separator keeps a sibling such as FirmwareOld from matching
	 * the prefix of Firmware.
	 */
	private static File resolveInside(File dir, String name) throws IOException
	{
		File file = new File(dir, name);
		String base = dir.getCanonicalPath() + File.separator;
		if(!file.getCanonicalPath().startsWith(base))
			throw new IOException("Invalid firmware file name: " + name);
		return file;
	}

	/**
	 * Starts a disconnect without waiting for it or reporting its outcome. A non-null error is
	 * also logged and shown to the user, while null means a normal close.
	 */
	void closeDevice(Throwable e)
	{
		device.getDisconnector().subscribe(() ->
		{
		}, t ->
		{
		});
		if (e != null)
		{
			CJLog.logException(e);
			delegate.toast("Error getting firmware: %s", e.getMessage());
		}
	}

	/**
	 * A device without the OTA service must have the DFU reboot characteristic. It gets the reboot
	 * key written twice, a disconnect and a two second wait before the upload. A device that
	 * already exposes the OTA service uploads at once.
	 */
	private void updateFirmware(DialogItem dialogItem)
	{
		if(dialogItem == DialogData.CANCEL)
			closeDevice(null);
		else
		{
			CJLog.logMsg("Firmware info is %s", loader.getInfo().toString());
			// Cancelling the progress dialog disposes the upload through doCancel; this
			// subscription is disposed in turn when the upload ends.
			Disposable disposable = feedback.show().subscribe(cancel -> doCancel());
			Completable completable;
			if(device.getService(DFULoader.OTA_SERVICE) == null)
			{
				if (device.getCharacteristic(EmaxDevice.DFU_REBOOT) == null)
				{
					closeDevice(new IOException("Device is neither BlueMAX nor bootloader"));
					return;
				}
				else
				{
					// legacy dfu device - courtesy reboot
					completable = device.getWriter(EmaxDevice.DFU_REBOOT, EmaxDevice.DFU_KEY.getBytes())
							.andThen(device.getWriter(EmaxDevice.DFU_REBOOT, EmaxDevice.DFU_KEY.getBytes()))
							.onErrorComplete()
							.doOnComplete(() -> CJLog.logMsg("Wrote DFU reboot"))
							.andThen(device.getDisconnector())
							.onErrorComplete()
							.doOnComplete(() -> CJLog.logMsg("Disconnecting"))
							.observeOn(delegate.getMainScheduler())
							.doOnComplete(() ->
							{
								CJLog.logMsg("Waiting for reboot");
                                feedback.onProgress("Waiting for reboot");
							})
							.andThen(Completable.timer(2, TimeUnit.SECONDS));
				}
			}
			else
				completable = Completable.complete();
			// Progress is delivered on the main scheduler because it updates the dialog.
			Observable<Progress> observable = completable
				.andThen(new DFULoader(device, loader).upload())
				.observeOn(delegate.getMainScheduler());
			updateDisposable = observable
					.doFinally(disposable::dispose)
					.subscribe(feedback::onProgress,
							e ->
							{
								delegate.toast("Firmware update failed");
								CJLog.logException(e);
							},
							() ->
							{
								feedback.onComplete();
								delegate.toast("Firmware update completed successfully");
							});
		}
	}

	/**
	 * Does nothing if no upload was started or it has already ended.
	 */
	void doCancel()
	{
		if(updateDisposable != null && !updateDisposable.isDisposed())
			updateDisposable.dispose();
	}

	/**
	 * Flashes the image stored for this device by an earlier download, with no version check or
	 * reboot step; does nothing when no path is stored.
	 */
	public void writeFirmware()
	{
		String file = delegate.getDefaultDataStore().getString("firmware-" + device.getAddress());
		if(file != null && !file.isEmpty())
		{
			CJLog.logMsg("Found file %s", file);
			Disposable disposable = feedback.show().subscribe(cancel -> doCancel());
			Observable<Progress> observable = FirmwareLoader.getFirmwareLoader(file)
					.map(loader ->
					{
						CJLog.logMsg("Firmware info: %s", loader.getInfo());
						return loader;
					})
					.flatMapObservable(loader -> new DFULoader(device, loader).upload())
					.observeOn(delegate.getMainScheduler());
			// Progress here only refreshes the dialog, and errors are logged without a message to
			// the user.
			updateDisposable = observable
					.doFinally(disposable::dispose)
					.subscribe(p -> feedback.refresh(),
							CJLog::logException,
							() -> feedback.onComplete());
		}
	}
}
