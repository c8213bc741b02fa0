/*
 * Writes a file of known size from the web layer to a location the user picks in the system
 * create-document dialog, and prints the current WebView. beginDocument checks the size, name and
 * MIME type and opens the picker, and documentCreated opens an output stream on the chosen URI.
 * appendDocument writes Base64 chunks, and finishDocument closes the stream only once exactly the
 * declared size has been written; cancelDocument or any failure closes it early. The choosing and
 * output fields allow one save at a time, and the synchronized methods take turns using them.
 */
package ir.rennenex.karofanavari;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;

@CapacitorPlugin(name = "RennenexDocuments")
public class RennenexDocumentsPlugin extends Plugin {
  /**
   * Non-null only from a successful documentCreated until finish, cancel or a failure.
   */
  private OutputStream output;
  /**
   * Bytes still expected: with size 100, chunks of 60 and 40 leave 0, while a second chunk of 50
   * exceeds the 40 left and fails.
   */
  private long remaining;
  private boolean choosing;

  @PluginMethod
  synchronized public void beginDocument(PluginCall call) {
    if (choosing || output != null) {
      call.reject("DOCUMENT_SAVE_BUSY");
      return;
    }
    final int size = call.getInt("size", -1);
    // Allows 0 to 536870912 bytes (512 MiB); a missing size defaults to -1 and is rejected.
    if (size < 0 || size > 512 * 1024 * 1024) {
      call.reject("DOCUMENT_TOO_LARGE");
      return;
    }
    try {
      remaining = size;
      choosing = true;
      String name = call
        .getString("name", "rennenex-export")
        .replaceAll("[\\p{Cntrl}\\u202a-\\u202e\\u2066-\\u2069/\\\\:*?\"<>|]", "_");
      if (name.length() > 120) name = name.substring(0, 120);
      String mime = call.getString("mimeType", "application/octet-stream");
      // A MIME type not shaped like type/subtype, such as one with parameters, falls back to
      // application/octet-stream.
      if (!mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) mime = "application/octet-stream";
      final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType(mime);
      intent.putExtra(Intent.EXTRA_TITLE, name);
      startActivityForResult(call, intent, "documentCreated");
    } catch (Exception failure) {
      choosing = false;
      call.reject("DOCUMENT_SAVE_UNAVAILABLE");
    }
  }

  @ActivityCallback
  synchronized private void documentCreated(PluginCall call, ActivityResult result) {
    choosing = false;
    if (call == null) return;
    // A cancelled picker resolves with started false instead of rejecting.
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      final JSObject response = new JSObject();
      response.put("started", false);
      call.resolve(response);
      return;
    }
    final Uri uri = result.getData().getData();
    // Only content URIs are opened for writing.
    if (uri == null || !"content".equals(uri.getScheme())) {
      call.reject("DOCUMENT_DESTINATION_INVALID");
      return;
    }
    try {
      output = getContext().getContentResolver().openOutputStream(uri, "w");
      if (output == null) throw new IllegalStateException();
      final JSObject response = new JSObject();
      response.put("started", true);
      call.resolve(response);
    } catch (Exception failure) {
      call.reject("DOCUMENT_SAVE_FAILED");
    }
  }

  @PluginMethod
  synchronized public void appendDocument(PluginCall call) {
    String encoded = call.getString("base64", "");
    // 87384 is the Base64 length of 65536 bytes (21846 groups of four characters), matching the
    // decoded limit below.
    if (output == null || encoded.length() > 87384) {
      call.reject("DOCUMENT_CHUNK_INVALID");
      return;
    }
    try {
      final byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
      if (bytes.length > 65536 || bytes.length > remaining) {
        throw new IllegalStateException();
      }
      output.write(bytes);
      remaining -= bytes.length;
      call.resolve();
    } catch (Exception failure) {
      // A bad chunk or a write error ends the session, so the caller must call beginDocument
      // again.
      closeOutput();
      call.reject("DOCUMENT_SAVE_FAILED");
    }
  }

  @PluginMethod
  synchronized public void finishDocument(PluginCall call) {
    // A finish before all declared bytes have arrived also ends the session.
    if (output == null || remaining != 0) {
      closeOutput();
      call.reject("DOCUMENT_INCOMPLETE");
      return;
    }
    try {
      output.flush();
      output.close();
      output = null;
      call.resolve();
    } catch (Exception failure) {
      closeOutput();
      call.reject("DOCUMENT_SAVE_FAILED");
    }
  }

  @PluginMethod
  synchronized public void cancelDocument(PluginCall call) {
    closeOutput();
    call.resolve();
  }

  private void closeOutput() {
    if (output != null) {
      try {
        output.close();
      } catch (Exception ignored) {
      }
      output = null;
    }
  }

  @Override
  protected void handleOnDestroy() {
    closeOutput();
    super.handleOnDestroy();
  }

  @PluginMethod
  public void printDocument(PluginCall call) {
    // Runs on the UI thread because WebView methods must be called there; printing does not use
    // the save state.
    getActivity().runOnUiThread(() -> {
      try {
        PrintManager manager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        if (manager == null) throw new IllegalStateException();
        manager.print("Rennenex", getBridge().getWebView().createPrintDocumentAdapter("Rennenex"), new PrintAttributes.Builder().build());
        call.resolve();
      } catch (Exception failure) {
        call.reject("DOCUMENT_PRINT_UNAVAILABLE");
      }
    });
  }

}
