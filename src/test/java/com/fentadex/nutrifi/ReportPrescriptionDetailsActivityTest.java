/*
 * Tests the report and prescription detail screen, which open() builds with report id, file id and
 * content type extras. The screen loads its comments and file from the backend asynchronously.
 * awaitComments waits for the adapter count, then measures and lays out the list so rows can be
 * read. The tests cover the thumbnail for images and the icon for PDFs, comment order and
 * alignment by author, and posting a comment. They also cover the refusal paths and opening the
 * file through a viewer or a dialog. setUp marks patient 1001 as current so the screen's requests
 * have a patient.
 */
package com.fentadex.nutrifi;

import static com.fentadex.nutrifi.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import clinic.BackendServer;

import com.fentadex.vipulverma.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportPrescriptionDetailsActivityTest {

    private BackendServer backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetFileProviderFolders();
        backend = BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("Nutrition", Context.MODE_PRIVATE).edit().putLong("K_CURRENT_PATIENT_ID", 1001).commit();
    }

    private ReportPrescriptionDetailsActivity open(long id, long fileId, String contentType) {
        Intent intent = new Intent(app, ReportPrescriptionDetailsActivity.class)
                .putExtra("id", id).putExtra("file_id", fileId).putExtra("content_type", contentType);
        return Robolectric.buildActivity(ReportPrescriptionDetailsActivity.class, intent).setup().get();
    }

    /**
     * View holders only exist after a layout pass, so once the adapter holds count items the list
     * is measured and laid out at a fixed 720x1280; without this, findViewHolderForAdapterPosition
     * returns null.
     */
    private static RecyclerView awaitComments(ReportPrescriptionDetailsActivity activity, int count) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void imageReportShowsThumbnailAndCommentsNewestFirst() throws Exception {
        ReportPrescriptionDetailsActivity activity = open(21, 31, "image/jpeg");
        RecyclerView list = awaitComments(activity, 2);
        ImageView thumbnail = activity.findViewById(R.id.iv_report_thumbnail);
        // The thumbnail is ready once it holds a bitmap of width 8, the width of the image the
        // backend serves.
        idleUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 8);

        // Position 0 holds the newer comment, because the list shows the newest first.
        View doctor = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Dr. Vipul Verma", text(doctor, R.id.user_name));
        assertEquals("Your values look normal.", text(doctor, R.id.tv_comment));
        // The expected text is formatted from the same instant in the default time zone, so the
        // check passes in any zone.
        assertEquals(new SimpleDateFormat("EEE, MMM dd, yyyy hh:mm a").format(Date.from(Instant.parse("2026-11-21T15:30:00Z"))),
                text(doctor, R.id.tv_date_commented));
        // Masking keeps only the horizontal gravity bits; a comment by the other party is aligned
        // left and shows a picture, while the patient's own comment is aligned right with the
        // picture gone.
        assertEquals(Gravity.LEFT, ((LinearLayout) doctor.findViewById(R.id.ll_comments)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(View.VISIBLE, doctor.findViewById(R.id.iv_user_pic).getVisibility());
        assertNotNull(((ImageView) doctor.findViewById(R.id.iv_user_pic)).getDrawable());

        View patient = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Asha Rao", text(patient, R.id.user_name));
        assertEquals(Gravity.RIGHT, ((LinearLayout) patient.findViewById(R.id.ll_comments)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(View.GONE, patient.findViewById(R.id.iv_user_pic).getVisibility());
        // The empty-state text stays hidden while comments exist.
        assertEquals(View.GONE, activity.findViewById(R.id.emptytext).getVisibility());
    }

    @Test
    public void pdfReportWithoutCommentsShowsPdfIconAndEmptyText() throws Exception {
        ReportPrescriptionDetailsActivity activity = open(22, 32, "application/pdf");
        idleUntil(() -> activity.findViewById(R.id.emptytext).getVisibility() == View.VISIBLE);
        ImageView thumbnail = activity.findViewById(R.id.iv_report_thumbnail);
        // With a PDF content type, the thumbnail is the pdf_icon resource rather than a downloaded
        // image.
        assertEquals(R.drawable.pdf_icon, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void typedCommentIsStoredAndListReloads() throws Exception {
        ReportPrescriptionDetailsActivity activity = open(21, 31, "image/jpeg");
        awaitComments(activity, 2);
        ((EditText) activity.findViewById(R.id.et_comment)).setText("Thank you, doctor");
        activity.findViewById(R.id.iv_comment_button).performClick();
        // Posting reloads the list to three items; the backend appends the comment at index 2,
        // while the list shows it first.
        RecyclerView list = awaitComments(activity, 3);
        assertEquals("Thank you, doctor", backend.comments(21).get(2).get("comment").getAsString());
        assertEquals("Thank you, doctor", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.tv_comment));
        // The input box is cleared after a successful post.
        assertEquals("", ((EditText) activity.findViewById(R.id.et_comment)).getText().toString());
    }

    @Test
    public void emptyCommentAndUnknownReportAreRefused() throws Exception {
        // An unknown report shows the empty-state text, and for an image content type the
        // thumbnail falls back to png_icon.
        ReportPrescriptionDetailsActivity activity = open(99, 99, "image/jpeg");
        idleUntil(() -> activity.findViewById(R.id.emptytext).getVisibility() == View.VISIBLE);
        ImageView thumbnail = activity.findViewById(R.id.iv_report_thumbnail);
        assertEquals(R.drawable.png_icon, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());

        // An empty comment is refused with a toast before any request is made.
        activity.findViewById(R.id.iv_comment_button).performClick();
        assertEquals(app.getString(R.string.toast_add_comment), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.et_comment)).setText("Hello");
        activity.findViewById(R.id.iv_comment_button).performClick();
        // The backend refuses comments on an unknown report, so the error toast appears and
        // nothing is stored.
        idleUntil(() -> "Unable to save comment.Please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(backend.comments(99).isEmpty());
    }

    @Test
    public void viewFileOpensPdfThroughViewIntentAndImageInDialog() throws Exception {
        ReportPrescriptionDetailsActivity pdf = open(22, 32, "application/pdf");
        pdf.findViewById(R.id.view_file).performClick();
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent view = shadowOf(app).getNextStartedActivity();
        // The PDF opens through an ACTION_VIEW intent with its MIME type, a content URI and a read
        // grant, and the URI's bytes begin with the "%PDF" header.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // the app's own file, lent to the viewer through a content URI
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new String(app.getContentResolver().openInputStream(view.getData()).readAllBytes()).startsWith("%PDF"));

        ReportPrescriptionDetailsActivity image = open(21, 31, "image/jpeg");
        image.findViewById(R.id.view_file).performClick();
        // The image first shows a progress dialog; the wait ends once a different dialog is
        // showing.
        idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        // The full image is cached under ClinicDocs as Large_ followed by the file id.
        File downloaded = new File(new File(app.getCacheDir(), "ClinicDocs"), "Large_31.jpg");
        assertTrue(downloaded.length() > 0);
    }
}
