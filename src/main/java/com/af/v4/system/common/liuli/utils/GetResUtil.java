/*
 * Computes page counts by rounding total/pageSize up, in floating point for Integer totals and in
 * exact BigInteger arithmetic for Long or BigInteger totals.
 */
package com.af.v4.system.common.liuli.utils;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetResUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(GetResUtil.class);

    public static int getTotalPages(Integer total, Integer pageSize) {
        // E.g. 101 items at 10 per page give 10.1, which rounds up to 11.
        return (int) Math.ceil((double) total / pageSize);
    }

    public static int getTotalPages(BigInteger total, Integer pageSize) {
        // 将int类型的页面大小转换为BigInteger
        BigInteger pageSizeBig = BigInteger.valueOf(pageSize);
        // 整除后若有余数则页数加一
        BigInteger result = total.divide(pageSizeBig).add(total.mod(pageSizeBig).compareTo(BigInteger.ZERO) > 0 ? BigInteger.ONE : BigInteger.ZERO);
        // 将结果转换为int类型返回
        return result.intValue();
    }

    public static int getTotalPages(Long total, Integer pageSize) {
        return getTotalPages(BigInteger.valueOf(total), pageSize);
    }
}
