/*
 * Runs a single screen that takes a cloud photo from the camera or the gallery, crops it to a
 * square, shows it, and sends it with the device location to a server as a protobuf request. Each
 * entry point stores a requestType, then either proceeds through processRequest or, when
 * isInferPossible refuses, through showPremiumPopup and the IABDialogFragment callbacks. Activity
 * results chain the steps: camera (1) or gallery pick (2), then cropImage, then handleCropResult,
 * which calls sendRequest. The IabHelper set up in onCreate, the inventory and purchase listeners
 * and the broadcast receiver keep the "accountType" preference up to date. onDestroy disposes the
 * helper, and the listeners check for null to stop working after that.
 */
package fi.quadatro.seecloud;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.ByteString;
import com.soundcloud.android.crop.Crop;

import fi.quadatro.seecloud.billing.IabBroadcastReceiver;
import fi.quadatro.seecloud.billing.IabHelper;
import fi.quadatro.seecloud.billing.IabResult;
import fi.quadatro.seecloud.billing.Inventory;
import fi.quadatro.seecloud.billing.Purchase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import proto.CloudProtocol;
import proto.CloudProtocol.DeviceInfo;
import proto.CloudProtocol.Request;
import proto.CloudProtocol.RequestInfo;

/**
 * Shared state lives in fields (imageUri, location, requestType) and in the "SeeCloud"
 * preferences. In those preferences accountType -1 means unset, 0 means free, 1 means premium, and
 * any value above 1 turns on extra diagnostic toasts.
 */
public class ImageAnalyzeActivity extends AppCompatActivity implements IABDialogFragment.NoticeDialogListener, IabBroadcastReceiver.IabBroadcastListener
{
	// Uri of the image being processed
	private Uri imageUri = null;
	// holds the latitude and the longitude of the device
	private Location location = null;
	/**
	 * Set up in onCreate and used again in onRequestPermissionsResult and onDestroy, so all three
	 * work on the same listener registration.
	 */
	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	/**
	 * Filled from preferences in onCreate. It is sent as the purchase developer payload and
	 * compared with it again in isPurchaseValid, so the two must match for a purchase to count.
	 */
	private String deviceUuid = "";
	// activity indicator while waiting for the server
	public ProgressBar progressBar = null;
	// In-App Billing
	private IabHelper iabHelper;
	/**
	 * Created only after billing setup succeeds, so it stays null if setup fails. onDestroy checks
	 * for null before unregistering it.
	 */
	private IabBroadcastReceiver iabBroadcastReceiver;
	// type of request being made
	private String requestType = "";

	// Listener for inventory queries
	IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			// Read before anything else so the debug-only toasts below can be chosen. A value
			// above 1 shows the detailed messages.
			int accountType = getSharedPreferences("SeeCloud", 0).getInt("accountType", 0);

			// have we been disposed of in the meantime? If so, quit.
			if (iabHelper == null) return;

			if(result.isFailure())
			{
				if(accountType > 1)
				{
					Toast.makeText(getApplicationContext(), "Query inventory failed: " + result.getMessage(), Toast.LENGTH_LONG).show();
				}

				else
				{
					// handle failure
					Toast.makeText(getApplicationContext(), "Failed to connect to Play store", Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// Only the premium product is checked. Other products in the inventory are
				// ignored.
				Purchase purchase = inventory.getPurchase("seecloud_premium_account");

				if (purchase == null)
				{
					if(accountType > 1)
					{
						Toast.makeText(getApplicationContext(), "Purchase is null!", Toast.LENGTH_LONG).show();
					}

				}
				else
				{
					// consume the purchase if the consume flag is set
					boolean consumePremium = getSharedPreferences("SeeCloud", 0).getBoolean("consumePremium", false);
					// One editor is shared by the consume-flag reset and the account upgrade
					// below. Each change is applied on its own.
					SharedPreferences.Editor preferencesEditor = getSharedPreferences("SeeCloud", 0).edit();

					// The consume flag is cleared before consumeAsync starts, so a failing or busy
					// consume is not retried on the next query.
					if(consumePremium)
					{
						// remove consume flag
						preferencesEditor.putBoolean("consumePremium", false).apply();

						try
						{
							iabHelper.consumeAsync(purchase, consumeListener);
						}
						catch (IabHelper.IabAsyncInProgressException ex)
						{
							System.out.println("Error querying inventory: " + ex.getMessage());
						}
					}



					// Even when a consume was just started, the purchase object is still checked
					// here. A valid purchase therefore upgrades the account in this same pass.
					if(isPurchaseValid(purchase))
					{
						// Only free or unset accounts are raised to 1. A diagnostic account above
						// 1 is never lowered by a restore.
						if(accountType < 1)
						{
							Toast.makeText(getApplicationContext(), "Restored premium account", Toast.LENGTH_LONG).show();
							// upgrade account type
							preferencesEditor.putInt("accountType", 1).apply();
						}
					}

					else
					{
						if(purchase != null && accountType > 1)
						{
							Toast.makeText(getApplicationContext(), "Invalid purchase found: '" + purchase.getDeveloperPayload() + "'", Toast.LENGTH_LONG).show();

						}
					}
				}
			}
		}
	};

	// get path from image Uri
	private String getPathFromUri(Uri contentUri)
	{
	    // Looks up the file-system path of a media content Uri by reading the DATA column of the
	    // first row. The finally block closes the cursor even though the method returns from
	    // inside the try.
	    Cursor cursor = null;
	    try 
	    { 
	        String[] projection = { MediaStore.Images.Media.DATA };
	        cursor = getContentResolver().query(contentUri,  projection, null, null, null);
	        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        return cursor.getString(columnIndex);
	    } finally 
	    {
	        if (cursor != null) 
	        {
	            cursor.close();
	        }
	    }
	}

	/**
	 * Makes the picked image fit inside maxWidth x maxHeight and writes it to a new temp JPEG. On
	 * success imageUri is switched to that file, so cropImage works on the smaller copy.
	 */
	private void resizeImage(int maxWidth, int maxHeight)
	{
		try 
		{
			System.out.println(getPathFromUri(imageUri));
			InputStream inputStream  = new FileInputStream(getPathFromUri(imageUri));
			BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
			boundsOptions.inJustDecodeBounds = true;
			// The first decode reads only the dimensions, with no pixels, so the subsample factor
			// can be chosen before the real decode.
			BitmapFactory.decodeStream(inputStream, null, boundsOptions);
			inputStream.close();
			int imageWidth = boundsOptions.outWidth;
			int imageHeight = boundsOptions.outHeight;
			InputStream inputStream2 = new FileInputStream(getPathFromUri(imageUri));
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Whole-number ratio of source size to target size. For 4000x3000 with 600x600 the
			// factor is max(6, 5) = 6. For an image smaller than the target both ratios are 0, and
			// BitmapFactory treats that as no subsampling.
			options.inSampleSize = Math.max(imageWidth / maxWidth, imageHeight / maxHeight);
			Bitmap loadedBitmap = BitmapFactory.decodeStream(inputStream2, null, options);
			inputStream2.close();
			Matrix m = new Matrix();
			RectF inRect = new RectF(0, 0, loadedBitmap.getWidth(), loadedBitmap.getHeight());
			RectF outRect = new RectF(0, 0, maxWidth, maxHeight);
			// CENTER keeps the aspect ratio, so values[0] and values[4] (the matrix X and Y scale)
			// are both min(600/w, 600/h). For example, a 1000x750 decode gives 0.6, which yields
			// 600x450.
			m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
			float[] values = new float[9];
			m.getValues(values);

			// resize bitmap
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(loadedBitmap, (int) (loadedBitmap.getWidth() * values[0]), (int) (loadedBitmap.getHeight() * values[4]), true);

			try
			{
				// Create temporary file
				File f = createImageFile();
				// createImageFile can return null when the directory cannot be made. The resulting
				// exception is caught below, and imageUri then keeps pointing at the original
				// picture.
				FileOutputStream outStream = new FileOutputStream(f.getAbsolutePath());

				// write resized bitmap to temporary file and update imageUri
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
				outStream.close();
				// From here on imageUri is a file Uri instead of the gallery content Uri.
				imageUri = Uri.fromFile(f);
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		System.out.println("Image resized");
	}

	/**
	 * Loads a saved image file into the main ImageView. buildRequest later reads the bitmap back
	 * from that view, so what is shown here is what gets uploaded.
	 */
	private void showImage(String fileName)
	{
		Bitmap loadedBitmap = BitmapFactory.decodeFile(fileName);
		ImageView imageView = findViewById(R.id.image_view);

		// the image file may have been removed since
		if(loadedBitmap == null) return;

		// set image
		if(loadedBitmap.getWidth() > 700 || loadedBitmap.getHeight() > 700)
		{
			// Forces 700x700 whatever the aspect ratio. Since the crop step produces squares, this
			// only shrinks them. EXIF rotation is applied only in this branch; smaller images are
			// shown as decoded.
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(loadedBitmap, 700, 700, true);
			imageView.setImageBitmap(ExifUtil.rotateBitmap(fileName, resizedBitmap));
		}
		else
		{
			imageView.setImageBitmap(loadedBitmap);
		}
	}

	// returns a part of the IAB public key
	private String getKeyPart(int index)
	{
		// Index 1 and 2 return the first two parts, and any other index returns the third.
		// onCreate only asks for 1 and 2.
		String keyPart1 = "YOUR_PUBLIC_KEY_PART_1";
		String keyPart2 = "YOUR_PUBLIC_KEY_PART_2";
		String keyPart3 = "daskg/SDGll43gGG";

		if(index == 1) return keyPart1;
		if(index == 2) return keyPart2;

		return keyPart3;
	}

	// save and show the cropped image, then send it to the server
	private void handleCropResult(Intent result)
	{
		// The cropped image's Uri comes from the result intent of the crop activity, started by
		// cropImage.
		final Uri croppedImageUri = Crop.getOutput(result);
		// This path is stored and later used by onCreate to show the last image again together
		// with its saved description.
		String croppedImagePath = croppedImageUri.getPath();
		// save path to preferences
		getSharedPreferences("SeeCloud", 0).edit().putString("lastAnalyzedImageName", croppedImagePath).apply();
		// show image
		showImage(croppedImagePath);
		// send a cloud image request to the server
		sendRequest();
	}

	// create temporary jpeg file, returns null if the directory cannot be created
	private File createImageFile() throws IOException
	{
		//Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String imageFileName = "IMG_" + timeStamp;
		// Files go into a ".seecloud" folder at the root of external storage, shared by camera
		// captures, resized copies and crop outputs.
		File imageDir = new File(android.os.Environment.getExternalStorageDirectory().toString() + File.separator + ".seecloud/");
		File imageFile = null;

		if(!imageDir.exists())
		{
			if(!imageDir.mkdirs())
			{
				return null;
			}
		}

		// createTempFile adds its own unique part between the "IMG_" + 14-digit timestamp prefix
		// and ".jpg", so two calls within the same second still get different files.
		imageFile = File.createTempFile(imageFileName, ".jpg", imageDir);
		System.out.println("temporary file: " + imageFile.toString());

		return imageFile;
	}

	// check if infer is possible and return result

	private boolean isInferPossible()
	{
		// Defaults to -1, which the check below treats the same as a free account.
		int accountType = getSharedPreferences("SeeCloud", 0).getInt("accountType", -1);

		System.out.println("accountType: " + Integer.toString(accountType));

		// ask for permission
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			// Request code 6 is handled in onRequestPermissionsResult, which only starts location
			// updates. The user's original action is not resumed, so this call returns false and
			// the flow continues in showPremiumPopup, even for a premium account.
			ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 6);
			System.out.println("checkIfImageInferIsPossible: false, permission request pending");
		}

		else
		{
			// Passes only when location permission is already granted and the account is premium
			// (1) or diagnostic (above 1).
			if(accountType > 0)
			{
				System.out.println("checkIfImageInferIsPossible: true");
				return true;
			}
			else
			{
				System.out.println("checkIfImageInferIsPossible: false");
			}
		}
		return false;
	}

	/**
	 * Decides, for a free account, whether to proceed right away or to show a purchase dialog. It
	 * uses the count of analyzed images, the time of the last analysis in epoch seconds, and
	 * whether billing setup has finished.
	 */
	private void showPremiumPopup()
	{
		System.out.println("popupForPremiumAccount");
		
		SharedPreferences preferences = getSharedPreferences("SeeCloud", 0);
		int lastImageInferTime = preferences.getInt("lastAnalyzedImageTime", 0);
		long currentTime = System.currentTimeMillis() / 1000;
		long minWaitingTime = 15 * 60;

		System.out.println("lastImageInferTime: " + Integer.toString(lastImageInferTime));
		System.out.println("currentTime: " + Long.toString(currentTime));

		int analyzedImages = preferences.getInt("analyzedImages", 0);
		System.out.println("analyzed images: " + Integer.toString(analyzedImages));

		// Checked before iabHelper, so the first image always goes through even when billing is
		// not ready.
		if(analyzedImages == 0)
		{
			processRequest();
			return;
		}

		// Without billing, up to four analyzed images may still proceed. From the fifth on, the
		// request is refused and any running progress indicator is hidden.
		if(!iabHelper.isSetupDone())
		{
			if(analyzedImages < 5)
			{
				processRequest();
			}
			else
			{
				Toast.makeText(getApplicationContext(), "Error connecting to Play store. Please try again later.", Toast.LENGTH_LONG).show();
				if(progressBar != null) progressBar.setVisibility(ProgressBar.GONE);
				return;
			}
		}

		else if(analyzedImages == 1)
		{
			// Marked cancelable, so declining via onNegativeClick still runs the request.
			IABDialogFragment iabFirstImagePurchaseDialog = new IABDialogFragment();
			iabFirstImagePurchaseDialog.message = "Would you like to know more about the clouds in the sky? Upgrade to premium account!" + "\n\n" + "As a premium user you get unlimited image evaluations, more detailed cloud descriptions and early access to future upgrades." + "\n\n" + "Upgrade to SeeCloud premium?";
			iabFirstImagePurchaseDialog.cancelable = true;
			iabFirstImagePurchaseDialog.show(getFragmentManager(), "IABDialogFragment");
			return;
		}

		else if(lastImageInferTime >= (currentTime - minWaitingTime))
		{
			IABDialogFragment iabDialog = new IABDialogFragment();
			// Remaining minutes rounded up by adding one. For example, with the last analysis 300
			// s ago, 1 + (900 - 300) / 60 = 11 minutes.
			long waitTimeLeftMinutes = 1 + ((lastImageInferTime + minWaitingTime - currentTime) / 60);
			String minutes = "minute ";

			if(waitTimeLeftMinutes > 1)
			{
				minutes = "minutes ";
			}

			iabDialog.message = "Please wait " + Long.toString(waitTimeLeftMinutes) + " " + minutes + "before sending a new request, or upgrade to premium version." + "\n\n" + "As a premium user you get unlimited image evaluations, more detailed cloud descriptions and early access to future upgrades." + "\n\n" + "Upgrade to SeeCloud premium?";
			iabDialog.negativeText = "I'll wait";
			iabDialog.show(getFragmentManager(), "IABDialogFragment");
			return;
		}

		// settings to alter purchase popup's appearance to user
		else if(analyzedImages < 10 && analyzedImages != 5)
		{
			processRequest();
		}

		else
		{
			IABDialogFragment iabDialog = new IABDialogFragment();
			iabDialog.message = "You have analyzed " + Integer.toString(analyzedImages) + " images. Would you like to upgrade to premium account?" + "\n\n" + "As a premium user you get unlimited image evaluations, more detailed cloud descriptions and early access to future upgrades." + "\n\n" + "Upgrade to SeeCloud premium?";
			iabDialog.show(getFragmentManager(), "IABDialogFragment");
			iabDialog.cancelable = true;
		}

	}
	
	/**
	 * Starts the action stored in requestType by takePhoto, openLibrary or the image click. Any
	 * other value does nothing.
	 */
	private void processRequest()
	{
		System.out.println("processRequest with: " + requestType);

		if(requestType == "camera")
		{
			startCamera();
		}
		
		else if(requestType == "library")
		{
			startLibraryPicker();
		}

		else if(requestType == "edit")
		{
			cropImage();
		}
	}

	/**
	 * Camera entry point from the action-bar menu. It records the action before checking, so a
	 * later dialog callback knows what to resume.
	 */
	private void takePhoto()
	{
		requestType = "camera";
		
		if(isInferPossible())
		{
			processRequest();
		}

		else
		{
			showPremiumPopup();
		}
	}

	/**
	 * Launches the camera app writing straight into a new temp file. The result arrives in
	 * onActivityResult with request code 1.
	 */
	private void startCamera()
	{
		if(!getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
        	Toast.makeText(getApplicationContext(), "Device has no camera!", Toast.LENGTH_LONG).show();
		}
		else
		{
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			if (takePictureIntent.resolveActivity(getPackageManager()) != null)
			{
				// check if permission is granted
				if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				{
					System.out.println("Requesting permission to write to image library");
					// The request is asynchronous. The code goes on to create the file right away,
					// and request code 5 only logs the outcome.
					ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
				}
				else
				{
					System.out.println("Write access to external media granted");
				}

				File photoFile = null;

				try
				{
					// create temp file
					photoFile = createImageFile();
				}
				catch (IOException e)
				{
					System.out.println(e.toString());
					e.printStackTrace();
					// Error occurred while creating the File
					Toast.makeText(getApplicationContext(), "Error taking photo: " + e.toString(), Toast.LENGTH_LONG).show();
				}

				if(photoFile != null)
				{
					// imageUri is set before the camera runs because the capture intent returns no
					// data. Code 1 in onActivityResult crops this same file.
					imageUri = Uri.fromFile(photoFile);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(takePictureIntent, 1);
				}
			}
		}
	}

	/**
	 * Gallery entry point. It follows the same gate as takePhoto, but records "library".
	 */
	private void openLibrary()
	{
		requestType = "library";
		
		if(isInferPossible())
		{
			processRequest();
		}

		else
		{
			showPremiumPopup();
		}
	}
	
	
	private void startLibraryPicker()
	{
		// The picked image's content Uri comes back with request code 2.
		startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
	}
		
	/**
	 * Crops the current imageUri into a new temp file, forcing a square. Crop.REQUEST_CROP returns
	 * the result. If no temp file can be created, nothing happens and no error is shown.
	 */
	private void cropImage()
	{
		File imageFile = null;

		try
		{
			// create temp file
			imageFile = createImageFile();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		if(imageFile != null)
		{
			Uri destinationUri = Uri.fromFile(imageFile);
			// start cropping activity for picked image
			Crop.of(imageUri, destinationUri).asSquare().start(this);
		}
	}

	// send cloud image request to server
	private void sendRequest()
	{
		// build request
		Request request = buildRequest();

		// Posts the built request on a background task and shows the progress indicator while it
		// runs.
		System.out.println("Sending message to server");

		// execute request
		byte[][] requestBytes = {request.toByteArray()};
		// execute takes varargs, so the single serialized request is wrapped in a one-element
		// byte[][].
		SendHTTPPostTask requestTask;
		// clear last results
		TextView textView = findViewById(R.id.text_view);
		textView.setText("");

		// restore and show activity indicator
		System.out.println("Start activity indicator");
		// Stored in the public field so code holding this activity, such as the task given it
		// below, can reach the same indicator.
		progressBar = findViewById(R.id.activity_indicator);
		progressBar.setVisibility(ProgressBar.VISIBLE);

		requestTask = new SendHTTPPostTask();
		// The task keeps a reference to this activity, set before execute.
		requestTask.activity = this;
		requestTask.execute(requestBytes);
	}

	// build request protobuf
	private Request buildRequest()
	{
		// Coordinates stay 0 when no GPS fix has arrived yet.
		double currentLatitude = 0;
		double currentLongitude = 0;
		// Reads the UUID from preferences again rather than from the field; onCreate keeps both
		// equal.
		String deviceUuid = getSharedPreferences("SeeCloud", 0).getString("deviceUuid", "");

		// build device descriptions
		DeviceInfo deviceInfo = DeviceInfo.newBuilder()
				.setType(DeviceInfo.DeviceType.REGULAR)
				.setUuid(deviceUuid)
				.setModel(Build.MANUFACTURER + " " + Build.MODEL)
				.setOsVersion("Android " + Integer.toString(Build.VERSION.SDK_INT)).build();
		// get image from view
		ImageView imageView = findViewById(R.id.image_view);
		// Assumes the view holds a BitmapDrawable, as set by showImage through setImageBitmap.
		BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
		// Every upload is 256x256 regardless of the displayed size.
		Bitmap bitmap = Bitmap.createScaledBitmap(drawable.getBitmap(), 256, 256, true);

		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();
		System.out.println("Image dimensions: x=" + imageWidth + " y=" + imageHeight);

		// The initial buffer size is only a capacity hint: 256 * 256 = 65536 bytes. The stream
		// grows if the PNG is larger.
		ByteArrayOutputStream stream = new ByteArrayOutputStream(imageWidth * imageHeight);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] imageBytes = stream.toByteArray();
		ByteString imageByteString = ByteString.copyFrom(imageBytes);

		// build location protobuf
		if(location != null)
		{
			currentLongitude = location.getLongitude();
			currentLatitude = location.getLatitude();
		}
		
		// The image bytes go into the location message, both raw and as text.
		CloudProtocol.Location locationInfo = CloudProtocol.Location.newBuilder()
				.setImage(imageByteString)
				.setImageString(imageByteString.toStringUtf8())
				.setLongitude(currentLongitude)
				.setLatitude(currentLatitude)
				.build();
		// build info protobuf
		RequestInfo requestInfo = RequestInfo.newBuilder()
				.setLocation(locationInfo)
				.setDevice(deviceInfo)
				.setTimestamp((int) (System.currentTimeMillis() / 1000.0)).build();

		System.out.println(System.currentTimeMillis());

		// build request protobuf
		return Request.newBuilder()
				.setType(Request.RequestType.CLRQ)
				.setVersion(1)
				.setInfo(requestInfo).build();
	}
	
	/**
	 * Opens InfoActivity on top of this screen.
	 */
	private void showInformation()
	{
		System.out.println("Information()");

		Intent intent = new Intent(this, InfoActivity.class);
		startActivity(intent);
	}

	/**
	 * Dialog "yes" starts the premium purchase. deviceUuid is the developer payload, and 10001 is
	 * the request code that iabHelper.handleActivityResult recognizes in onActivityResult.
	 */
	@Override
	public void onPositiveClick(DialogFragment dialog)
	{
		if (iabHelper != null && iabHelper.isSetupDone()) 
		{
			try
			{
				iabHelper.launchPurchaseFlow(this, "seecloud_premium_account",
						10001, purchaseListener, deviceUuid);
			}
			catch (IabHelper.IabAsyncInProgressException e)
			{
				Toast.makeText(getApplicationContext(), "Error launching purchase flow. Another async operation in progress.", Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(getApplicationContext(), "In app billing failed", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A purchase counts when its payload equals this device's UUID or is empty. Any other payload
	 * is rejected.
	 */
	boolean isPurchaseValid(Purchase p)
	{
		String payload = p.getDeveloperPayload();

		if(payload.equals(deviceUuid) || payload.equals(""))
		{
			return true;
		}
		return false;
	}

	/**
	 * Dialog "no" continues the stored request only for dialogs marked cancelable. Otherwise the
	 * user's action is dropped.
	 */
	@Override
	public void onNegativeClick(DialogFragment dialog)
	{
		boolean cancelable = ((IABDialogFragment)dialog).cancelable;
		
		if(cancelable)
		{
			processRequest();
		}
	}

	// called when the purchases updated broadcast is received

	@Override
	public void onPurchasesUpdated()
	{
		// Triggered by the receiver registered after billing setup. It starts a fresh inventory
		// query, and inventoryListener then updates the account type.
		int accountType = getSharedPreferences("SeeCloud", 0).getInt("accountType", 0);

		System.out.println("Received broadcast notification. Querying inventory.");

		if(accountType > 1)
		{
			Toast.makeText(getApplicationContext(), "Received broadcast notification. Querying inventory.", Toast.LENGTH_LONG).show();
		}

		try
		{
			// Throws when another billing call is still running. In that case the update is
			// skipped until the next broadcast or launch.
			iabHelper.queryInventoryAsync(inventoryListener);
		}
		catch (IabHelper.IabAsyncInProgressException e)
		{
			System.out.println("Error querying inventory: " + e.getMessage());

			if(accountType > 1)
			{
				Toast.makeText(getApplicationContext(), "Error querying inventory: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Reports consume results in diagnostic mode only and never changes the account type.
	 */
	IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener()
	{
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			int accountType = getSharedPreferences("SeeCloud", 0).getInt("accountType", 0);
			if (result.isSuccess())
			{
				if(accountType > 1)
				{
					Toast.makeText(getApplicationContext(), "Consume successful.", Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				if(accountType > 1)
				{
					Toast.makeText(getApplicationContext(), "Consume failed: " + result.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
	};
			
	/**
	 * Handles the outcome of the purchase flow from onPositiveClick. Only the "already owned" case
	 * and a verified purchase of the premium product set accountType to 1.
	 */
	IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) 
		{
			int accountType = getSharedPreferences("SeeCloud", 0).getInt("accountType", 0);
            
            if(accountType > 1)
            {
				Toast.makeText(getApplicationContext(), "Purchase finished: " + result.getMessage() + ", purchase: '" + info.getDeveloperPayload() + "'", Toast.LENGTH_LONG).show();
			}
            
            // Stops here once onDestroy has disposed of the helper, although the diagnostic toast
            // above still runs.
            if (iabHelper == null) return;

			if (result.getResponse() == 7)
			{
                // item already owned by the user
				Toast.makeText(getApplicationContext(), "Premium account restored.", Toast.LENGTH_LONG).show();
				// upgrade account type
				getSharedPreferences("SeeCloud", 0).edit().putInt("accountType", 1).apply();
            }

			else if (result.isFailure())
			{
				// response -1005 shows no error message
				if(result.getResponse() != -1005)
				{
					Toast.makeText(getApplicationContext(), "Error purchasing: " + result.getMessage(), Toast.LENGTH_LONG).show();
				}
			}

            	else if(!isPurchaseValid(info)) // verify purchase here
            	{
                	System.out.println("Error purchasing. Authenticity verification failed.");

					Toast.makeText(getApplicationContext(), "Error purchasing. Authenticity verification failed.", Toast.LENGTH_LONG).show();
            	}
				else
            	{
                	System.out.println("Purchase successful.");
					
					if (info.getSku().equals("seecloud_premium_account"))
                	{
						// the premium account has been purchased
						Toast.makeText(getApplicationContext(), "Thank you for upgrading to premium!", Toast.LENGTH_LONG).show();
						
						// upgrade account type
						getSharedPreferences("SeeCloud", 0).edit().putInt("accountType", 1).apply();
                	}
            	}
        	}
		
	};
	
	
	/**
	 * Billing results are offered to iabHelper first. Only results it does not claim go on to the
	 * camera, gallery and crop handling below.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) 
	{
        if (!iabHelper.handleActivityResult(requestCode, resultCode, imageReturnedIntent)) 
		{
			super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

			System.out.println("requestCode:" + requestCode + " resultCode:" + resultCode + " is null:" + (imageReturnedIntent == null));

			if(resultCode != RESULT_OK) 
			{
				System.out.println("Result not OK");
				return;
			}

			switch(requestCode)
			{
				case 1:
					// The camera wrote into the file whose Uri was stored in imageUri by
					// startCamera, so this crops it directly.
					cropImage();
					break;

				case 2:
					if(imageReturnedIntent != null)
					{
						// This gallery content Uri is turned into a file path by resizeImage,
						// which needs read permission first.
						imageUri = imageReturnedIntent.getData();

						// if permission is not granted, request it
						if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
						{
							System.out.println("Requesting permission to read image library");
							ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 4);

							// Processing continues in onRequestPermissionsResult under code 4,
							// which runs the same resize and crop once the permission is granted.
							return;
						}

						// Resizing runs before cropping, so the crop activity receives at most a
						// 600x600 copy.
						resizeImage(600, 600);
						cropImage();
					}
					else
					{
						Toast.makeText(getApplicationContext(), "No image selected", Toast.LENGTH_LONG).show();
					}
					break;

				case Crop.REQUEST_CROP:
					handleCropResult(imageReturnedIntent);
					break;
			}
        }
	}

	/**
	 * Keeps only the most recent fix in the activity's location field. buildRequest reads it and
	 * falls back to 0,0 while it is null.
	 */
	private class MyLocationListener implements LocationListener
	{
		@Override
		public void onLocationChanged(Location loc)
		{
			location = loc;

		}

		@Override
		public void onProviderDisabled(String provider) {};

		@Override
		public void onProviderEnabled(String provider) {};

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {};
	}


	// initialize activity
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Order in onCreate: layout, location, image click handler, device UUID, account type,
		// billing setup, then restoring the last result.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_image_analyze);
		setSupportActionBar(findViewById(R.id.toolbar));

		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		locationListener = new MyLocationListener();

		// ask for permission on location
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			// Code 6 starts location updates once granted, in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 6);
		}
		// permission is granted, begin receiving location updates
		else
		{
			// GPS updates at most every 5000 ms and 10 m. They stop in onDestroy.
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER,
					5000,
					10, locationListener);
		}
		// add onclicklistener to imageview
		final ImageView imageView = findViewById(R.id.image_view);

		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// ignore click if image is not set
				if(imageView.getDrawable() == null) return;

				// Tapping the shown image crops it again and resends it, through the same gate as
				// the menu actions.
				requestType = "edit";

				if(isInferPossible())
				{
					processRequest();
				}
				else
				{
					showPremiumPopup();
				}
			}
		});
		TextView textView = findViewById(R.id.text_view);
		textView.setMovementMethod(new ScrollingMovementMethod());
		SharedPreferences preferences = getSharedPreferences("SeeCloud", 0);
		String uuid = preferences.getString("deviceUuid", "");
		
		
		// generate uuid if needed
		if(uuid.isEmpty())
		{
			// A random UUID is created once and kept in preferences. It identifies the device in
			// requests and ties purchases to this install.
			uuid = UUID.randomUUID().toString();
			preferences.edit().putString("deviceUuid", uuid).apply();

            System.out.println("Initialized new uuid");
		}

		deviceUuid = uuid;
		
		// check account type
		final int accountType = preferences.getInt("accountType", -1);
		
		// initialize account type
		if(accountType == -1)
		{
			preferences.edit().putInt("accountType", 0).apply();
		}
		
		if(accountType > 1)
		{
			Toast.makeText(getApplicationContext(), "My UUID: " + uuid, Toast.LENGTH_LONG).show();
		}

		if(preferences.getInt("totalAnalyzedImageDuration", -1) == -1)
		{
			preferences.edit().putInt("totalAnalyzedImageDuration", 0).apply();
		}

		// The billing public key is put together from a fixed prefix, two parts from getKeyPart
		// and a fixed tail.
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMII" + getKeyPart(1) + getKeyPart(2) + "YOUR_PUBLIC_KEY_TAIL";
		iabHelper = new IabHelper(this, base64EncodedPublicKey);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.

		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			@Override
			public void onIabSetupFinished(IabResult result)
			{
				System.out.println("Setup finished.");

				if (!result.isSuccess()) 
				{
					System.out.println("Problem setting up in-app billing: " + result);

					if(accountType > 1)
					{
						Toast.makeText(getApplicationContext(), "Problem setting up in-app billing: " + result.getMessage(), Toast.LENGTH_LONG).show();
					}
				
					return;
				}

				// The helper object is already disposed of?
				if (iabHelper == null) return;
            
				// register for broadcast messages about updated purchases
				iabBroadcastReceiver = new IabBroadcastReceiver(ImageAnalyzeActivity.this);
				IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				registerReceiver(iabBroadcastReceiver, broadcastFilter);

				// IAB is fully set up. Now, let's get an inventory of stuff we own
				System.out.println("Setup successful. Querying inventory.");
            
				if(accountType > 1)
				{
					Toast.makeText(getApplicationContext(), "Setup successful. Querying inventory.", Toast.LENGTH_LONG).show();
				}
            
				try
				{
					// This startup query restores a premium account that was bought earlier, and
					// applies a pending consume flag.
					iabHelper.queryInventoryAsync(inventoryListener);
				}
				catch (IabHelper.IabAsyncInProgressException e)
				{
					System.out.println("Error querying inventory: " + e.getMessage());
					if(accountType > 1)
					{
						Toast.makeText(getApplicationContext(), "Error querying inventory: " + e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			}
        });
		
		// load and show last analyzed image and description if available
		String lastImageName = preferences.getString("lastAnalyzedImageName", "");
		String lastImageDescription = preferences.getString("lastAnalyzedImageDescription", "");
		
		// Both the image path and its description must be saved for the last result to be shown
		// again.
		if(!lastImageDescription.isEmpty() && !lastImageName.isEmpty())
		{
			showImage(lastImageName);

			textView.setText(Html.fromHtml(lastImageDescription));
			
			if(imageUri == null)
			{
				// Lets a tap on the restored image crop that file again without picking it again.
				imageUri = Uri.fromFile(new File(lastImageName));
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_image_analyze, menu);
		return true;
	}

	@Override 
	public void onDestroy() 
	{
		// Tears down in reverse order of setup: location updates, then the purchase receiver, then
		// billing.
		super.onDestroy();

		// stop location updates
		locationManager.removeUpdates(locationListener);

		// unregister broadcast listeners
		if (iabBroadcastReceiver != null)
		{
			unregisterReceiver(iabBroadcastReceiver);
		}

		// dispose the billing helper
		if (iabHelper != null)
		{
			iabHelper.dispose();
			// The null is what makes the pending billing listeners return early.
			iabHelper = null;
		}
	}
	
	// handle selections from the action bar menu button
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items report true. Other items are passed to the superclass.
		boolean returnValue = true;
		// handle item selection
		switch (item.getItemId())
		{
			case R.id.take_photo:
				takePhoto();
				break;

			case R.id.open_photo_library:
				openLibrary();
				break;

			case R.id.information:
				showInformation();
				break;

			default:
				returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	/**
	 * Request codes: 4 is gallery read, 5 is external-storage write, 6 is location. Because of the
	 * fall-through, a grant under 4 or 5 also tries to start location updates.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 4:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					System.out.println("ALLOWES");

					// go on with the picked image
					resizeImage(600, 600);
					// Resumes the gallery flow that onActivityResult stopped at code 2, using the
					// imageUri it stored.
					cropImage();
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Unable to read images from gallery", Toast.LENGTH_LONG).show();
				}

				// falls through

			case 5:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					System.out.println("ALLOWES");
				}

				// falls through

			case 6:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// When reached from code 4 or 5, location permission may still be missing.
					// requestLocationUpdates then throws a SecurityException, which is caught
					// here.
					try
					{
						// begin receiving location updates
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER,
								5000,
								10, locationListener);
					}
					catch(SecurityException e)
					{
						e.printStackTrace();
					}
				}

			default:
				break;

		}
	}
}
