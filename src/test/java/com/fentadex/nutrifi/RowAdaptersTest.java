/*
 * Tests three list adapters by calling getView directly with a plain LinearLayout parent, using
 * the ChatActivity built in setUp as their context. Row data is parsed with the app's Gson from
 * JSON in the shape the server sends. The chat tests check message text, time, which side a row
 * sits on, and attachment loading and clicks, including a row recycled before its attachment
 * arrives. The plan and diary tests check time formats and how long food names and serving details
 * are cut.
 */
package com.fentadex.nutrifi;

import static com.fentadex.nutrifi.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import clinic.BackendServer;

import com.fentadex.nutrifi.adapters.CalendarActualPlanAdapter;
import com.fentadex.nutrifi.adapters.CalendarPlanAdapter;
import com.fentadex.nutrifi.adapters.ChatAdapter;
import com.fentadex.nutrifi.util.AppUtil;
import com.fentadex.nutrifi.vo.GroupNutritionDiaryVO;
import com.fentadex.nutrifi.vo.NutritionTimePlanVO;
import com.fentadex.nutrifi.vo.PatientChat;
import com.fentadex.vipulverma.R;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RowAdaptersTest {

    /**
     * A fixed epoch-millisecond time, used both in the JSON and when formatting the expected text,
     * so the result does not depend on the clock.
     */
    private static final long TIME = 1795080600000L;
    private Application app;
    private ChatActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetFileProviderFolders();
        // The backend is started so attachment requests made by chat rows get answers.
        BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("Nutrition", Context.MODE_PRIVATE).edit().putLong("K_CURRENT_PATIENT_ID", 1001).commit();
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
    }

    /**
     * The TypeToken carries the generic element type, so Gson builds the right element class
     * instead of plain maps.
     */
    private static <T> ArrayList<T> fromJson(String json, TypeToken<ArrayList<T>> type) {
        return AppUtil.getGson().fromJson(json, type.getType());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void chatRowsShowMessageTimeSideAndAttachment() throws Exception {
        List<PatientChat> chats = fromJson("[{\"message\":\"Hello doctor\",\"dateCreated\":\"2026-11-20T09:05:00Z\",\"isPatient\":true},"
                + "{\"message\":\"Your report\",\"dateCreated\":\"2026-11-20T09:10:00Z\",\"isPatient\":false,\"fileId\":31,\"patientFileCollectionId\":21},"
                + "{\"message\":\"Prescription\",\"dateCreated\":\"2026-11-20T09:15:00Z\",\"isPatient\":false,\"fileId\":32,\"patientFileCollectionId\":22}]",
                new TypeToken<ArrayList<PatientChat>>() {});
        ChatAdapter adapter = new ChatAdapter(activity, chats);
        LinearLayout parent = new LinearLayout(activity);
        View mine = adapter.getView(0, null, parent);
        assertEquals("Hello doctor", text(mine, R.id.txtMessage));
        // Times are formatted "hh:mm a" in the default zone from the parsed date.
        assertEquals(new SimpleDateFormat("hh:mm a").format(chats.get(0).getDateCreated()), text(mine, R.id.txtInfo));
        // The patient's own message sits on the right and the other party's on the left; a row
        // without a fileId hides its image.
        assertEquals(Gravity.RIGHT, ((LinearLayout.LayoutParams) mine.findViewById(R.id.content).getLayoutParams()).gravity);
        assertEquals(View.GONE, mine.findViewById(R.id.image).getVisibility());

        View theirs = adapter.getView(1, null, parent);
        assertEquals(Gravity.LEFT, ((LinearLayout.LayoutParams) theirs.findViewById(R.id.content).getLayoutParams()).gravity);
        ImageView image = theirs.findViewById(R.id.image);
        // File 31 loads as a bitmap of width 8; the tag stores the content type that the click
        // handler uses.
        idleUntil(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 8);
        assertEquals("image/jpeg", image.getTag());
        image.performClick();
        // Tapping an image shows a progress dialog first, then the image dialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        ImageView pdf = adapter.getView(2, null, parent).findViewById(R.id.image);
        // File 32's tag only becomes "application/pdf" after its metadata arrives; the row then
        // shows pdf_icon, and a tap opens a viewer through a content URI to the cached
        // Large_32.pdf.
        idleUntil(() -> "application/pdf".equals(pdf.getTag()));
        assertEquals(R.drawable.pdf_icon, shadowOf(pdf.getDrawable()).getCreatedFromResId());
        pdf.performClick();
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertTrue(view.getData().getPath().endsWith("FentadexWL/Large_32.pdf"));
    }

    @Test
    public void recycledChatRowDropsTheEarlierAttachment() throws Exception {
        List<PatientChat> chats = fromJson("[{\"message\":\"Hello doctor\",\"dateCreated\":\"2026-11-20T09:05:00Z\",\"isPatient\":true},"
                + "{\"message\":\"Your report\",\"dateCreated\":\"2026-11-20T09:10:00Z\",\"fileId\":31,\"patientFileCollectionId\":21}]",
                new TypeToken<ArrayList<PatientChat>>() {});
        // The counter is taken before the adapter starts loading, so the one attachment request is
        // counted.
        AtomicInteger finished = TestSupport.finishedRequests();
        ChatAdapter adapter = new ChatAdapter(activity, chats);
        View row = adapter.getView(1, null, new LinearLayout(activity));
        // The attachment row is reused for a plain message before its download finishes; when the
        // download completes it must not reappear on the recycled row.
        adapter.getView(0, row, new LinearLayout(activity));
        idleUntil(() -> finished.get() == 1);
        ImageView image = row.findViewById(R.id.image);
        assertEquals(View.GONE, image.getVisibility());
        assertNull(image.getTag());
        assertNull(image.getDrawable());
    }

    @Test
    public void dietPlanRowsShowTimeDescriptionAndTruncatedFoods() {
        ArrayList<NutritionTimePlanVO> plan = fromJson("[{\"timeConsumedTimeStamp\":" + TIME + ",\"timeConsumedDescription\":\"Breakfast\","
                + "\"timeFoods\":[{\"food\":{\"foodName\":\"Vegetable upma with peanuts and curry leaves\"},\"noOfServings\":1.5,"
                + "\"servingSize\":{\"size\":\"bowl\",\"quantity\":\"250\",\"measure\":\"g\"}},"
                + "{\"food\":{\"foodName\":\"Tea\"},\"noOfServings\":1,\"servingSize\":{\"size\":\"large cup with less sugar\",\"quantity\":\"200\",\"measure\":\"ml\"}}]}]",
                new TypeToken<ArrayList<NutritionTimePlanVO>>() {});
        View row = new CalendarPlanAdapter(activity, plan, "Monday", Calendar.getInstance(), 1001).getView(0, null, new LinearLayout(activity));
        assertEquals(new SimpleDateFormat("hh:mm a").format(new Date(TIME)), text(row, R.id.time));
        assertEquals("Breakfast", text(row, R.id.timeDesc));
        // Each food goes on its own line starting with a newline and a space; long text is cut
        // with "...", for example the first name keeps its first 21 characters and the tea detail
        // keeps 27 characters, "1.0 large cup with less sug".
        assertEquals("\n Vegetable upma with p...\n Tea", text(row, R.id.rc_food_item));
        // Servings print as floats, so 1 becomes "1.0", and each detail reads count, size, then
        // quantity and measure in parentheses.
        assertEquals("\n1.5 bowl (250 g)\n1.0 large cup with less sug...", text(row, R.id.rc_food_item_details));
    }

    @Test
    public void diaryRowsShowTimeAndTruncatedFoods() {
        ArrayList<GroupNutritionDiaryVO> diary = fromJson("[{\"timeConsumed\":" + TIME + ",\"diaryList\":["
                + "{\"foodName\":\"Oats porridge\",\"noOfServings\":2,\"servingSize\":{\"size\":\"cup\",\"quantity\":\"100\",\"measure\":\"g\"}}]}]",
                new TypeToken<ArrayList<GroupNutritionDiaryVO>>() {});
        View row = new CalendarActualPlanAdapter(activity, diary).getView(0, null, new LinearLayout(activity));
        // Diary rows use "h:mm a" without a leading zero, unlike the "hh:mm a" of plan rows.
        assertEquals(new SimpleDateFormat("h:mm a").format(new Date(TIME)), text(row, R.id.time));
        assertEquals("\n Oats porridge", text(row, R.id.rc_food_item));
        // Two servings print as "2.0", followed by the size, quantity and measure.
        assertEquals("\n2.0 cup (100 g)", text(row, R.id.rc_food_item_details));
    }
}
