/*
 * Unit tests of two parsing rules, run under Robolectric because JSONUtil relies on Android's
 * TextUtils and org.json.
 */
package com.welvimex.www;

import static org.junit.Assert.assertEquals;

import com.welvimex.www.models.FtOrder;
import com.welvimex.www.utils.JSONUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void unityIdListsAreReadFromArraysOrWrappers() {
        assertEquals(Arrays.asList("a", "b"), JSONUtil.convertUnityJsonList("[\"a\",\"b\"]"));
        // The leading space is trimmed, and then the wrapper object's first array is taken.
        assertEquals(Arrays.asList("c"), JSONUtil.convertUnityJsonList(" {\"items\":[\"c\"]}"));
        assertEquals(Collections.emptyList(), JSONUtil.convertUnityJsonList(null));
        // Unparseable text yields an empty list, not an exception.
        assertEquals(Collections.emptyList(), JSONUtil.convertUnityJsonList("not json"));
        assertEquals("[]", JSONUtil.list2JSONArray(null).toString());
    }

    @Test
    public void productTypeIsANumberOrSubs() {
        FtOrder order = new FtOrder();
        // A new order has a null type, which maps to 1.
        assertEquals(1, order.getProductType());
        order.setType("3");
        assertEquals(3, order.getProductType());
        order.setType("subs");
        assertEquals(2, order.getProductType());
        order.setType("inapp");
        assertEquals(1, order.getProductType());
    }
}
