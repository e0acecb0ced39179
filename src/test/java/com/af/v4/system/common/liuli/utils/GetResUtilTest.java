/*
 * Confirms that getTotalPages rounds up for int, long and BigInteger totals: 10 rows at 3 per page
 * need 4 pages, while 9 rows need exactly 3.
 */
package com.af.v4.system.common.liuli.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class GetResUtilTest {

    @Test
    void totalPagesRoundUp() {
        assertEquals(4, GetResUtil.getTotalPages(10, 3));
        assertEquals(3, GetResUtil.getTotalPages(9L, 3));
        assertEquals(4, GetResUtil.getTotalPages(BigInteger.valueOf(10), 3));
    }
}
