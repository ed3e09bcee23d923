/*
 * Checks that a six-digit code is pulled out of SMS text and that four digits give null.
 */
package services.singularity.smartlock.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AppUtilsTest {

    @Test
    public void extractsTheFirstSixDigitsOrNothing() {
        assertEquals("907314", AppUtils.extractSixDigitCode("Your lock OTP is 907314. Do not share it."));
        assertNull(AppUtils.extractSixDigitCode("Your lock OTP is 9073."));
    }
}
