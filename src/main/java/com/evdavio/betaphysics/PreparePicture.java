/*
 * Runs as an AsyncTask that turns captured camera image bytes into a cropped, upright,
 * size-limited JPEG and then submits it. doInBackground decodes the bytes and maps the selection
 * from the rotated image into raw bitmap coordinates. It then crops and rotates in one
 * createBitmap call, downscales wide results and compresses the image, and it records both areas
 * on the fragment's camConfig. onPostExecute hands the stream to a SubmitPhoto task together with
 * device, language and config parameters.
 */
package com.evdavio.betaphysics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

class PreparePicture extends AsyncTask<byte[], Void, ByteArrayOutputStream> {

  private StateFragment mStateFragment;
  private final int texture_height;
  private final int texture_width;
  private final int mRotation;
  private final Area selection_area;

  PreparePicture(int _texture_width, int _texture_height, Area _selection_area, int rotation, StateFragment stateFragment) {
    super();
    texture_width = _texture_width;
    texture_height = _texture_height;
    mRotation = rotation;
    selection_area = _selection_area;
    mStateFragment = stateFragment;
  }

  @Override
  protected void onPostExecute(ByteArrayOutputStream result) {
    super.onPostExecute(result);
    String server_address = "https://solver.example/api/_sserverid.php";
    SubmitPhoto submitPhoto = new SubmitPhoto(server_address, mStateFragment);
    submitPhoto.setFileByteStream(result);
    Locale locale = BetaphysicsApplication.get().getLocale();
    // Parameters are passed as alternating key and value strings.
    submitPhoto.execute(
        "device", BetaphysicsApplication.get().getDeviceModel(),
        "mode", "fastphoto",
        "config", mStateFragment.formatConfig(),
        "country", locale.getCountry(),
        "ui_lang", locale.getLanguage(),
        "text_lang", BetaphysicsApplication.get().getLang(),
        "need_fast_solving", "true");
  }

  @Override protected ByteArrayOutputStream doInBackground(byte[]... params) {
    Bitmap temp_img_bmp;
    temp_img_bmp = BitmapFactory.decodeByteArray(params[0], 0, params[0].length);
    Matrix matrix = new Matrix();
    matrix.postRotate(mRotation);

    int img_width = temp_img_bmp.getWidth();
    int img_height = temp_img_bmp.getHeight();
    // For quarter turns the upright image swaps width and height, so the photo area is computed in
    // those swapped dimensions.
    if (mRotation == 90 || mRotation == 270) {
      img_width = temp_img_bmp.getHeight();
      img_height = temp_img_bmp.getWidth();
    }

    // Maps the selection from the preview texture size onto the upright image size.
    Area crop_area = Area.getPhotoArea(img_width, img_height, texture_width, texture_height, selection_area);
    mStateFragment.camConfig.selected_area = selection_area;
    mStateFragment.camConfig.area = crop_area;

    int crop_width = crop_area.width;
    int crop_height = crop_area.height;
    int crop_left_top_x = crop_area.left_top_x;
    int crop_left_top_y = crop_area.left_top_y;
    if (mRotation == 90 || mRotation == 270) {
      // the crop area is given in rotated coordinates, so map it back to the raw bitmap
      crop_width = crop_area.height;
      crop_height = crop_area.width;
      crop_left_top_y = crop_area.left_top_x;
      if (mRotation == 90) {
        // A quarter turn clockwise mirrors the rotated x into the raw y.
        crop_left_top_x = crop_area.left_top_y;
        // Example: a raw 4000x3000 bitmap with area x 100, y 200, width 1000, height 500 gives raw
        // left 200, top 3000 - 100 - 1000 = 1900, width 500 and height 1000.
        crop_left_top_y = temp_img_bmp.getHeight() - crop_area.left_top_x - crop_area.width;
      } else {
        // For 270 the rotated y is mirrored into the raw x as raw width - y - height, while the
        // raw y keeps the rotated x set above.
        crop_left_top_x = temp_img_bmp.getWidth() - crop_area.left_top_y - crop_area.height;
      }
    } else if (mRotation == 180) {
      // A half turn mirrors both axes.
      crop_left_top_x = temp_img_bmp.getWidth() - crop_area.left_top_x - crop_area.width;
      crop_left_top_y = temp_img_bmp.getHeight() - crop_area.left_top_y - crop_area.height;
    }

    // The matrix rotates the cropped region while it is copied, and filtering smooths the result.
    temp_img_bmp = Bitmap.createBitmap(temp_img_bmp, crop_left_top_x, crop_left_top_y,
          crop_width, crop_height, matrix, true);

    // Only wider images are scaled, and the aspect ratio is kept: a bitmap twice FAST_OCR_WIDTH
    // wide gets k = 0.5 and half its height.
    if (temp_img_bmp.getWidth() > BetaphysicsApplication.FAST_OCR_WIDTH) {
      float k = ((float) BetaphysicsApplication.FAST_OCR_WIDTH) / temp_img_bmp.getWidth();
      temp_img_bmp = Bitmap.createScaledBitmap(
          temp_img_bmp, BetaphysicsApplication.FAST_OCR_WIDTH, Math.round(k * temp_img_bmp.getHeight()), false);
    }

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The result is JPEG at quality 90.
    temp_img_bmp.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
    return bytes;
  }
}
