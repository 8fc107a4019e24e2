/*
 * Tests three parts of the framework. ModelParser maps JSON into model fields,
 * ModelRecyclerViewAdapter places a header, items and a footer, and ViewModel inflates a layout
 * and binds its views. Item covers each kind of field the parser fills: primitives, boxed Long and
 * Double, a string, a nested model, and lists of strings and of models.
 */
package com.mivevel.framework.model;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevel.cig.R;
import com.mivevel.framework.listadapters.BaseRecyclerViewAdapter;
import com.mivevel.framework.listadapters.BaseViewHolder;
import com.mivevel.framework.listadapters.ModelRecyclerViewAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelParserTest {

    /**
     * The parser matches fields to JSON keys by name, so count reads key count; the fields need no
     * annotation.
     */
    public static class Item implements Model {
        int count;
        long big;
        String name;
        double price;
        Long tagNo;
        Double fee;
        boolean active;
        Item child;
        List<String> tags;
        List<Item> children;

        public Item() {}

        public Item(JSONObject json) {
            ModelParser.mapAll(this, json);
        }
    }

    @Test
    public void mapsJsonIntoFieldsOfEveryKind() throws Exception {
        // The JSON parser here accepts unquoted keys and single-quoted strings. big and tagNo
        // exceed the int range, so they exercise the long handling.
        Item item = new Item(new JSONObject("{count: 3, big: 12345678901, name: 'pen', price: 2.5, tagNo: 4400000001, fee: 12.5, active: true,"
                + " child: {name: 'cap'}, tags: ['a', 'b'], children: [{count: 1}, {count: 2}]}"));
        assertEquals(3, item.count);
        assertEquals(12345678901L, item.big);
        assertEquals("pen", item.name);
        assertEquals(2.5, item.price, 0);
        assertEquals(Long.valueOf(4400000001L), item.tagNo);
        assertTrue(item.active);
        assertEquals("cap", item.child.name);
        assertEquals(Arrays.asList("a", "b"), item.tags);
        assertEquals(2, item.children.get(1).count);

        // a missing key sets the default, boxed Long and Double too, but leaves a nested model;
        // a JSON null string is null
        ModelParser.mapAll(item, "{name: null}");
        assertEquals(0, item.count);
        assertEquals(Long.valueOf(0), item.tagNo);
        assertEquals(Double.valueOf(0), item.fee);
        assertNull(item.name);
        assertEquals("cap", item.child.name);

        // a field from another key; a value of another type gives the default, or is read as the
        // fallback class and assigned only where it fits
        ModelParser.map(item, new JSONObject("{total: 9}"), "count", "total");
        assertEquals(9, item.count);
        // With boolean as the fallback class, true is read but does not fit an int field, so count
        // keeps 9.
        ModelParser.map(item, new JSONObject("{count: true}"), "count", "count", boolean.class);
        assertEquals(9, item.count);
        // Without a fallback, a boolean under count gives the default 0.
        ModelParser.map(item, new JSONObject("{count: true}"), "count");
        assertEquals(0, item.count);
    }

    @Test
    public void listsPlaceHeaderItemsAndFooterAndFillTheirHolders() throws Exception {
        // The adapter is built straight from a JSON array, and each element becomes an Item.
        ModelRecyclerViewAdapter<Item> adapter = new ModelRecyclerViewAdapter<Item>(Item.class, new JSONArray("[{name: 'first'}, {name: 'second'}]")) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Header and footer types go to the base class, which wraps the views set on the
                // adapter.
                if (viewType != DEFAULT_VIEW_TYPE) return super.onCreateViewHolder(parent, viewType);
                return new BaseViewHolder(new TextView(parent.getContext())) {
                    @Override
                    public void fill(Object item, int position) {
                        ((TextView) itemView).setText(position + ": " + ((Item) item).name);
                    }
                };
            }
        };
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        TextView header = new TextView(parent.getContext()), footer = new TextView(parent.getContext());
        adapter.setHeaderView(header);
        adapter.setFooterView(footer);

        // Two items plus the header and footer give 4, with the header at position 0 and the
        // footer at 3.
        assertEquals(4, adapter.getItemCount());
        int[] types = {BaseRecyclerViewAdapter.HEADER_VIEW_TYPE, BaseRecyclerViewAdapter.DEFAULT_VIEW_TYPE,
                BaseRecyclerViewAdapter.DEFAULT_VIEW_TYPE, BaseRecyclerViewAdapter.FOOTER_VIEW_TYPE};
        for (int position = 0; position < 4; position++) {
            assertEquals(types[position], adapter.getItemViewType(position));
        }
        assertEquals(header, adapter.createViewHolder(parent, types[0]).itemView);
        assertEquals(footer, adapter.createViewHolder(parent, types[3]).itemView);
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, types[2]);
        // Adapter position 2 is item index 1, so fill receives item second with position 1, giving
        // 1: second.
        adapter.bindViewHolder(holder, 2);
        assertEquals("1: second", ((TextView) holder.itemView).getText().toString());

        adapter.setData(Item.class, new JSONArray("[{name: 'third'}]"));
        assertEquals("third", adapter.getItem(2).name);
        adapter.setData(Item.class, new JSONArray());
        assertTrue(adapter.isEmpty());
    }

    /**
     * Declares the two image views of view_picture_line; ViewModel binds them by field name after
     * inflating the layout into the parent.
     */
    static class Pictures extends ViewModel {
        ImageView img1;
        ImageView img2;

        Pictures(ViewGroup parent) {
            super(R.layout.view_picture_line, parent);
        }

        @Override
        public void fill(Object viewData) {}
    }

    @Test
    public void viewModelInflatesAndBindsItsViews() {
        Pictures pictures = new Pictures(new FrameLayout(RuntimeEnvironment.getApplication()));
        assertNotNull(pictures.itemView);
        assertEquals(R.id.img1, pictures.img1.getId());
        assertEquals(R.id.img2, pictures.img2.getId());
    }
}
