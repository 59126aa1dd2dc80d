/*
 * Lets the user answer a notification button with text, a picture or both, then sends the answer
 * or a cancel event. onCreate finds the button named by the NotificationButtonID extra and, for
 * picture actions, shows gallery and camera buttons once write-storage permission is held. Their
 * results arrive in onActivityResult, which decodes the picture into bitmap and turns it upright.
 * The validation menu item sends it through WebServiceManager, while home and back send a cancel.
 * The fields button, bitmap and fileUri are the state these steps share, with message,
 * primaryTextColor and actionBarMenu inherited from MainActivity.
 */
package com.melvarel.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

public class SMResponseActivity extends MainActivity
{
    /**
     * Request codes matched in onActivityResult: a gallery pick, a camera shot written to fileUri,
     * and a camera shot returned as a bitmap in the result extras when no MediaStore row could be
     * made.
     */
    private final int RESULT_LOAD_FROM_GALLERY = 1;
    private final int RESULT_GET_FROM_URI = 2;
    private final int RESULT_GET_NEW_IMG = 3;

    /**
     * MediaStore row the camera writes into; it is kept across recreation by onSaveInstanceState
     * and deleted again if the capture is cancelled.
     */
    Uri fileUri;
    File imageFile;
    /**
     * Picture chosen so far, null until a result decodes; the validation step sends a picture only
     * when it is set.
     */
    Bitmap bitmap;

    /**
     * Button being answered; it stays null when the id matches no button, and then validation and
     * cancel send nothing.
     */
    SMNotificationButton button;

    Matrix getMatrix(){
        return new Matrix();
    }

    @Override
    WebServiceManager getWebServiceManager(){return new WebServiceManager(this);}

    SMEventCancel getSMEventCancel(String buttonId, String messageId, BaseMessage.LogicalType logicalType, Hashtable<String, String> messageData, Hashtable<String, String> btnData) {
        return new SMEventCancel(buttonId, messageId, logicalType, messageData, btnData);
    }

    BitmapHelper getBitmapHelper(){return new BitmapHelper();}


    PermissionManager getPermissionManager(){
        return new PermissionManager(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // From API 23 (M) the activity_response layout is used, below it activity_response_old.
        int layout = DeviceManager.getAndroidVersion() >= Build.VERSION_CODES.M ? R.layout.activity_response : R.layout.activity_response_old;

        // Views and the inherited message are read only after this call has passed the chosen
        // layout to MainActivity.
        superOnCreate(savedInstanceState, layout);

        // The camera may still be writing to the row asked for before the activity was recreated.
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable("fileUri");
        }

        // The id is looked for first in the message's buttons, then, for a NotificationMessage, in
        // its notification buttons; the first match wins.
        String btnID = getIntent().getStringExtra("NotificationButtonID");
        if (message != null) {
            SMNotificationButton[] msgButtons = message.buttons;

            button = findButton(btnID, msgButtons);
            if (button == null && message instanceof NotificationMessage) {
                NotificationMessage notification = (NotificationMessage) message;

                SMNotificationButton[] notificationButtons = notification.notificationButtons;
                button = findButton(btnID, notificationButtons);
            }
            // Both picture actions get the picture section; the picture-only action also hides the
            // keyboard at start and the text section.
            if ((button != null) && (button.action == ButtonFactory.BUTTON_ACTION_RETURN_PICTURE || button.action == ButtonFactory.BUTTON_ACTION_RETURN_TEXTPICTURE)) {
                if (button.action == ButtonFactory.BUTTON_ACTION_RETURN_PICTURE) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }
                PermissionManager permissionManager = getPermissionManager();
                String[] permissionsNeeded = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // When the check returns true the picture buttons appear at once; otherwise
                // onRequestPermissionsResult shows them after the same request code is granted.
                if (permissionManager.checkAndManagePermissions(findViewById(R.id.pictureResponse), R.string.sm_permission_explanation_write_external_storage, permissionsNeeded, getResources().getInteger(R.integer.sm_permission_request_write_external_storage))) {
                    giveAccessToPictures();
                }
                if (button.action == ButtonFactory.BUTTON_ACTION_RETURN_PICTURE) {
                    LinearLayout textResponse = findViewById(R.id.textResponse);
                    textResponse.setVisibility(LinearLayout.GONE);
                }
            } else {
                // Text-only actions and unknown buttons get no picture section. With no message,
                // neither section is hidden.
                LinearLayout pictureResponse = findViewById(R.id.pictureResponse);
                pictureResponse.setVisibility(LinearLayout.GONE);
            }
        }
    }

    /**
     * Linear search that stops at the first button whose id equals btnID; a null array, a null
     * btnID or no match returns null.
     */
    SMNotificationButton findButton(String btnID, SMNotificationButton[] msgButtons) {
        SMNotificationButton btn = null;
        if (msgButtons != null) {

            for (int i = 0; btn == null && i < msgButtons.length; i++) {
                if (msgButtons[i].id.equals(btnID)) {
                    btn = msgButtons[i];

                }
            }
        }
        return btn;
    }


    void superOnCreate(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState, layout);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the row lets onActivityResult read the camera output even when the activity was
        // destroyed while the camera was open.
        outState.putParcelable("fileUri", fileUri);
    }

    /**
     * Called from onCreate or after the permission is granted. It hides the no-permission notice
     * and shows both picture buttons tinted with primaryTextColor.
     */
    void giveAccessToPictures(){
        findViewById(R.id.sm_no_permission).setVisibility(View.GONE);
        ImageButton takePictureFromGalleryBtn = findViewById(R.id.takePictureFromGallery);
        takePictureFromGalleryBtn.setVisibility(View.VISIBLE);
        takePictureFromGalleryBtn.setColorFilter(primaryTextColor);
        View.OnClickListener galleryClick = new View.OnClickListener() {
            // ACTION_PICK on the external images collection; the chosen image returns as the
            // result's data URI.
            public void onClick(View view) {Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent,RESULT_LOAD_FROM_GALLERY);
            }
        };
        takePictureFromGalleryBtn.setOnClickListener(galleryClick);

        ImageButton takePictureFromCameraBtn = findViewById(R.id.takePictureFromCamera);
        takePictureFromCameraBtn.setVisibility(View.VISIBLE);
        takePictureFromCameraBtn.setColorFilter(primaryTextColor);
        View.OnClickListener cameraClick = new View.OnClickListener() {
            public void onClick(View view)
            {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Without an app that handles image capture, the click does nothing.
                if (intent.resolveActivity(getPackageManager()) != null)
                {
                    // Lets the camera app read and write the MediaStore row passed as
                    // EXTRA_OUTPUT.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);


                    // A new row is made on each click. If the insert yields null, the camera is
                    // started without EXTRA_OUTPUT and the picture comes back through the result
                    // extras instead.
                    fileUri = getNewFileUri();
                    if(fileUri != null){
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        startActivityForResult(intent, RESULT_GET_FROM_URI);
                    }
                    else{

                        startActivityForResult(intent, RESULT_GET_NEW_IMG);
                    }
                }
            }
        };
        takePictureFromCameraBtn.setOnClickListener(cameraClick);

    }

    /**
     * Inserts an empty row typed image/jpeg into the external images collection and returns its
     * content URI, or null when the insert returns null.
     */
    Uri getNewFileUri() {
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
        return uri;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        try
        {
            // After any successful result both picture buttons are hidden, even if no bitmap came
            // back, so they cannot be used again on this screen.
            if (resultCode == RESULT_OK)
            {
                ImageView imgView = findViewById(R.id.imgView);

                switch(requestCode) {
                    case RESULT_LOAD_FROM_GALLERY:
                            Uri selectedImageUri = data.getData();
                            // Decoded and set upright by rotateImage; null if decoding failed.
                            bitmap =  rotateImage(selectedImageUri);

                        break;
                    case RESULT_GET_FROM_URI:
                        // fileUri may have been restored from the saved state if the activity was
                        // recreated meanwhile.
                        bitmap = rotateImage(fileUri);

                        break;
                    case RESULT_GET_NEW_IMG:
                        Bundle extras = data.getExtras();
                        if (extras != null)
                        {
                            bitmap = (Bitmap) extras.get("data");
                        }
                        break;
                }

                ImageButton takePictureFromGalleryBtn = findViewById(R.id.takePictureFromGallery);
                takePictureFromGalleryBtn.setVisibility(View.GONE);
                ImageButton takePictureFromCameraBtn = findViewById(R.id.takePictureFromCamera);
                takePictureFromCameraBtn.setVisibility(View.GONE);

                if (bitmap != null) {
                    imgView.setImageBitmap(bitmap);
                    imgView.setVisibility(View.VISIBLE);
                }
            }
            // A cancelled capture leaves the empty row asked for the camera, which is removed.
            else if (requestCode == RESULT_GET_FROM_URI && fileUri != null)
            {
                getContentResolver().delete(fileUri, null, null);
            }
        }
        catch (Exception ex)
        {
            // Any failure here, such as a gallery result with no data, is logged and leaves the
            // view as it was.
            SMLog.e("SM_SDK", ex.getMessage(), ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the write-storage request is handled, and only its first result is checked, since
        // just that one permission was asked.
        if(requestCode == getResources().getInteger(R.integer.sm_permission_request_write_external_storage)) {
            if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                giveAccessToPictures();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Home counts as a cancel: the cancel event is sent before the activity finishes.
        if (id == android.R.id.home)
        {
            sendCancelEvent();
            finish();
            return true;
        } else if (id == R.id.sm_action_response_validation)
        {
            // The answer is sent according to the button action. Text alone goes through
            // sendEvent, and anything with a picture goes through sendMedia as bytes from
            // BitmapHelper. For example, a text-and-picture button with text "ok" and no picture
            // sends a text event; with a picture it sends both, the text possibly empty.
            if (button != null && message != null) {
                TextView textField = findViewById(R.id.textField);
                String response = textField.getText().toString();
                SMEventMedia mediaEvent = null;
                switch (button.action){
                    case ButtonFactory.BUTTON_ACTION_RETURN_TEXT:
                        // An empty text field sends nothing for a text button.
                        mediaEvent = !TextUtils.isEmpty(response) ? new SMEventMedia(button.id, message.id, message.logicalType, message.data,button.data, response) : null;
                        if(mediaEvent != null) {
                            getWebServiceManager().sendEvent(mediaEvent);
                        }
                        break;
                    case ButtonFactory.BUTTON_ACTION_RETURN_PICTURE:
                        mediaEvent = bitmap != null ? new SMEventMedia(button.id, message.id, message.logicalType, message.data,button.data,getBitmapHelper().getByteArrayFromBitmap(bitmap)) : null;
                        if(mediaEvent != null) {
                            getWebServiceManager().sendMedia(mediaEvent);
                        }
                        break;
                    case ButtonFactory.BUTTON_ACTION_RETURN_TEXTPICTURE:
                        // At least one of text or picture is needed; with neither, nothing is
                        // sent.
                        if(!TextUtils.isEmpty(response) || bitmap != null) {
                            if(bitmap == null){
                                mediaEvent = new SMEventMedia(button.id, message.id,message.logicalType, message.data,button.data, response);
                                getWebServiceManager().sendEvent(mediaEvent);
                            }
                            else{
                                mediaEvent = new SMEventMedia(button.id, message.id, message.logicalType, message.data,button.data,getBitmapHelper().getByteArrayFromBitmap(bitmap), response);
                                getWebServiceManager().sendMedia(mediaEvent);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // The screen closes only when an event was built; otherwise it stays open so the
                // user can complete the answer.
                if(mediaEvent != null) {
                    finish();
                }
            }
            // The validation item is always reported as handled, sent or not.
            return true;
        }

        // Other items go to MainActivity's executeButtonAction before the default handling.
        executeButtonAction(id);

        return superOnOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (menu != null)
        {
            getMenuInflater().inflate(R.menu.menu_response, menu);
            actionBarMenu =  menu;
            MenuItem validationBtn = actionBarMenu.findItem(R.id.sm_action_response_validation);
            // The validation icon is tinted with primaryTextColor. From API 29 (Q) the ColorFilter
            // object form is used, as the color-and-mode overload is deprecated there.
            if(DeviceManager.getAndroidVersion() >= Build.VERSION_CODES.Q){
                validationBtn.getIcon().setColorFilter(new PorterDuffColorFilter(primaryTextColor, PorterDuff.Mode.MULTIPLY));
            }
            else{
                validationBtn.getIcon().setColorFilter(primaryTextColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back, like home, sends a cancel before the default back handling.
        sendCancelEvent();
        superOnBackPressed();
    }

    void superOnBackPressed() {
        super.onBackPressed();
    }

    /**
     * Needs both a button and a message; without either, only a debug line is logged.
     */
    void sendCancelEvent()
    {
        if (button != null && message != null)
        {
            SMEventCancel event = getSMEventCancel(button.id, message.id, message.logicalType, message.data, button.data);
            getWebServiceManager().sendEvent(event);
            SMLog.i("SM_SDK", getString(R.string.sm_event_sent_cancel));
        } else
        {
            SMLog.d("SM_SDK", getString(R.string.sm_impossible_case));
        }
    }

    Bitmap createBitmap(Bitmap bitmap, int x, int y, int width, int height, @Nullable Matrix matrix, boolean filter){
        return Bitmap.createBitmap(bitmap, x, y, width, height, matrix, filter);
    }

    /**
     * From API 28 (P) ImageDecoder decodes the image; older versions use
     * MediaStore.Images.Media.getBitmap. NewApi is suppressed because the version guard goes
     * through DeviceManager. Decoding errors propagate to rotateImage.
     */
    @SuppressLint("NewApi")
    Bitmap getBitmapFromMediaStore(ContentResolver contentResolver, Uri selectedImageUri) throws Exception {

        if(DeviceManager.getAndroidVersion() >= Build.VERSION_CODES.P){
            ImageDecoder.Source source = ImageDecoder.createSource(contentResolver, selectedImageUri);
            return ImageDecoder.decodeBitmap(source);
        }
        else{
            return MediaStore.Images.Media.getBitmap(contentResolver, selectedImageUri);
        }
    }

    /**
     * Decodes the image, then seeks its rotation from EXIF metadata read from a second stream,
     * falling back to the MediaStore orientation column, and rotates only below API 28. Each
     * failing step is logged and skipped; the result is null when decoding failed.
     */
    Bitmap rotateImage(Uri selectedImageUri)
    {
        ContentResolver contentResolver;
        Bitmap bitmap = null;
        InputStream inputStream = null;
        int orientation = -1;

        contentResolver = getContentResolver();
        try
        {
            bitmap = getBitmapFromMediaStore(contentResolver, selectedImageUri);
        } catch (Exception ex)
        {
            SMLog.e("SM_SDK", getString(R.string.sm_error_get_bitmap), ex);
        }
        try
        {
            // The metadata reader needs its own stream, opened after decoding and closed once EXIF
            // has been read.
            inputStream = contentResolver.openInputStream(selectedImageUri);
        } catch (Exception ex)
        {
            SMLog.e("SM_SDK", getString(R.string.sm_error_get_stream), ex);
        }
        if (inputStream != null)
        {
            orientation = getOrientationFromExif(inputStream);
            try
            {
                inputStream.close();
            } catch (Exception ex)
            {
                SMLog.e("SM_SDK", getString(R.string.sm_error_get_stream), ex);
            }
        }
        // -1 means no readable EXIF orientation, including mirrored values that
        // getOrientationFromExif does not map.
        if (orientation == -1)
        {
            orientation = getOrientationFromMediaStore(selectedImageUri);
        }
        // With an angle of 0 or -1 the decoded bitmap is kept. With 90 or 270 the new bitmap has
        // width and height swapped, for example 4000x3000 becomes 3000x4000. From API 28 the
        // ImageDecoder has already turned it upright.
        if (bitmap != null && orientation != -1 && orientation != 0 && DeviceManager.getAndroidVersion() < Build.VERSION_CODES.P)
        {
            Matrix matrix = getMatrix();
            matrix.postRotate(orientation);
            bitmap = createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }


    /**
     * Reads all metadata from the stream and returns its first EXIF IFD0 directory. An unreadable
     * stream is logged and gives null, as does an image without that directory.
     */
    ExifIFD0Directory getExifDirectory(InputStream inputStream) throws Exception {
        ExifIFD0Directory exifIFD0Directory = null;
        Metadata metadata = null;
        try {
            metadata = ImageMetadataReader.readMetadata(inputStream);
        } catch (Exception ex) {
            SMLog.e("SM_SDK", getString(R.string.sm_error_get_exif), ex);
        }
        if (metadata != null)
        {
            exifIFD0Directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
        }
        return exifIFD0Directory;
    }

    /**
     * Maps the EXIF orientation tag to degrees: 1 gives 0, 6 gives 90, 3 gives 180 and 8 gives
     * 270. Any other value, a missing tag or a read error leaves -1.
     */
    int getOrientationFromExif(InputStream inputStream)
    {
        int orientationAngle = -1;
        try
        {
            ExifIFD0Directory exifIFD0Directory = null;
            try
            {
                exifIFD0Directory = getExifDirectory(inputStream);
            } catch (Exception ex)
            {
                SMLog.e("SM_SDK", getString(R.string.sm_error_get_exif), ex);
            }

            if (exifIFD0Directory != null && exifIFD0Directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION))
            {

                try
                {
                    int orientation = exifIFD0Directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                    switch (orientation)
                    {
                        case ExifInterface.ORIENTATION_NORMAL:
                            orientationAngle = 0;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            orientationAngle = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            orientationAngle = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            orientationAngle = 270;
                            break;

                    }
                } catch (Exception ex)
                {
                    SMLog.e("SM_SDK", getString(R.string.sm_error_get_exif), ex);
                }

            }
        } catch (Exception ex)
        {
            SMLog.e("SM_SDK", getString(R.string.sm_error_get_exif), ex);
        }
        return orientationAngle;
    }

    /**
     * Reads the ORIENTATION column of the image's MediaStore row, in degrees. It is used only when
     * exactly one row comes back, otherwise -1 is returned, and the cursor is closed in either
     * case.
     */
    int getOrientationFromMediaStore(Uri photoUri)
    {
        int orientationAngle = -1;

        Cursor cursor = getContentResolver().query(photoUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        if (cursor != null && cursor.getCount() == 1)
        {
            cursor.moveToFirst();
            orientationAngle = cursor.getInt(0);
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return orientationAngle;
    }

}
