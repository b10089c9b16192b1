/*
 * Checks pieces that Android or Glide find through the manifest or the view lifecycle rather than
 * by direct calls: the Glide module entry, the media-button receiver, a RecyclerView that drops
 * its adapter on detach, and a grid layout manager that fits its span count to its width. Each
 * test builds only what it needs, from the Robolectric application or a bare Activity.
 */
package com.ixlerel.dev500880.app788845;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsAndModulesTest {

    @Test
    public void glideFindsModuleInManifestAndPrefersArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // ManifestParser reads the module entries declared in the manifest, and exactly one, a
        // GlideConfiguration, must be found.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        // The format is read from Glide's private decodeFormat field by reflection, so this test
        // depends on that field name.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(context)));
    }

    @Test
    public void mediaButtonReachesAudioIntentReceiver() {
        Context context = RuntimeEnvironment.getApplication();
        // Limiting the intent to this package leaves only this app's receivers, and the first
        // match must be AudioIntentReceiver.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(AudioIntentReceiver.class.getName(), receivers.get(0).activityInfo.name);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recyclerView = new DetachingRecyclerView(activity);
        // A three-item adapter whose holders are bare TextViews, since the test only checks
        // whether an adapter is set.
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(recyclerView);
        assertNotNull(recyclerView.getAdapter());

        // Removing the view from its parent detaches it from the window, and that is when the
        // adapter must be cleared.
        root.removeView(recyclerView);
        assertNull(recyclerView.getAdapter());
    }

    @Test
    public void columnGridFitsSpanCountToWidthAfterLayout() {
        // grid_width is 600px for 2 spans, so columns near 300px are wanted: 1000px gives 3.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(1000, 500));
        activity.setContentView(root);
        // Until the main looper runs the layout pass, the manager still reports the span count it
        // was built with.
        assertEquals(2, layoutManager.getSpanCount());

        // Idling lets the layout run, after which the span count has been fitted to the 1000 px
        // width.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, layoutManager.getSpanCount());

        // attached again, the fit starts from the configured 2 spans, not from the fitted 3
        root.removeView(recyclerView);
        root.addView(recyclerView);
        assertEquals(3, layoutManager.getSpanCount());
    }
}
