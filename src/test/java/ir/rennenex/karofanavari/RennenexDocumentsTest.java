package ir.rennenex.karofanavari;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RennenexDocumentsTest {
  private final WebLayer web = new WebLayer();
  private final ByteArrayOutputStream saved = new ByteArrayOutputStream();

  /** Begins a document and returns the picker's intent, once the plugin has started it. */
  private Intent begin(String options) throws Exception {
    final String callbackId = web.post("RennenexDocuments", "beginDocument", options);
    return web.await(() -> shadowOf(web.activity).getNextStartedActivityForResult()).intent.putExtra("callbackId", callbackId);
  }

  /** Answers the picker with a chosen URI and returns the answer to beginDocument. */
  private JSONObject choose(Intent picker, int resultCode, String uri) throws Exception {
    shadowOf(web.activity).receiveResult(picker, resultCode, new Intent().setData(Uri.parse(uri)));
    return web.answer(picker.getStringExtra("callbackId"));
  }

  private void beginSaving(int size) throws Exception {
    shadowOf(web.activity.getContentResolver()).registerOutputStream(Uri.parse("content://documents/7"), saved);
    final Intent picker = begin("{\"name\":\"report.pdf\",\"mimeType\":\"application/pdf\",\"size\":" + size + "}");
    assertTrue(choose(picker, Activity.RESULT_OK, "content://documents/7").getJSONObject("data").getBoolean("started"));
  }

  @Test
  public void savesExactlyTheDeclaredBytesToTheChosenDocument() throws Exception {
    beginSaving(11);
    web.data("RennenexDocuments", "appendDocument", "{\"base64\":\"aGVsbG8g\"}");
    web.data("RennenexDocuments", "appendDocument", "{\"base64\":\"d29ybGQ=\"}");
    web.data("RennenexDocuments", "finishDocument", "{}");
    assertArrayEquals("hello world".getBytes(StandardCharsets.US_ASCII), saved.toByteArray());
  }

  @Test
  public void printsThePage() throws Exception {
    web.data("RennenexDocuments", "printDocument", "{}");
  }

  @Test
  public void pickerGetsACleanNameAndTypeAndOneSaveRunsAtATime() throws Exception {
    final Intent picker = begin("{\"name\":\"a/b:c\",\"mimeType\":\"not a type\",\"size\":1}");
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
    assertEquals("a_b_c", picker.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("application/octet-stream", picker.getType());
    assertEquals("DOCUMENT_SAVE_BUSY", web.error("RennenexDocuments", "beginDocument", "{\"size\":1}"));
    assertFalse(choose(picker, Activity.RESULT_CANCELED, "content://documents/7").getJSONObject("data").getBoolean("started"));
    begin("{\"size\":1}");
  }

  @Test
  public void refusesAnOversizeDocumentAndANonContentDestination() throws Exception {
    assertEquals("DOCUMENT_TOO_LARGE", web.error("RennenexDocuments", "beginDocument", "{\"size\":536870913}"));
    assertEquals("DOCUMENT_DESTINATION_INVALID", WebLayer.error(choose(begin("{\"size\":1}"), Activity.RESULT_OK, "file:///sdcard/a")));
  }

  @Test
  public void aChunkPastTheSizeClosesTheStream() throws Exception {
    beginSaving(2);
    assertEquals("DOCUMENT_SAVE_FAILED", web.error("RennenexDocuments", "appendDocument", "{\"base64\":\"YWJj\"}"));
    assertEquals("DOCUMENT_CHUNK_INVALID", web.error("RennenexDocuments", "appendDocument", "{\"base64\":\"YQ==\"}"));
  }

  @Test
  public void finishingEarlyIsIncompleteAndCancelClosesTheStream() throws Exception {
    beginSaving(2);
    web.data("RennenexDocuments", "appendDocument", "{\"base64\":\"YQ==\"}");
    assertEquals("DOCUMENT_INCOMPLETE", web.error("RennenexDocuments", "finishDocument", "{}"));
    beginSaving(2);
    web.data("RennenexDocuments", "cancelDocument", "{}");
    assertEquals("DOCUMENT_CHUNK_INVALID", web.error("RennenexDocuments", "appendDocument", "{\"base64\":\"YQ==\"}"));
  }
}
