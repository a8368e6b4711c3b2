package com.welvalia.generator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NameTemplateManagerTest {

    @Test
    public void namesComeFromTheirSectionWithoutRepeatsAndFormatForThePrompt() {
        NameTemplateManager names = new NameTemplateManager(RuntimeEnvironment.getApplication());
        List<String> male = names.getRandomMaleNames(100);
        List<String> female = names.getRandomFemaleNames(100);
        assertEquals(names.getMaleNameCount(), male.size());
        assertEquals(male.size(), new HashSet<>(male).size());
        assertTrue(male.contains("林逸") && male.contains("周云舟"));
        assertTrue(female.contains("林清雪") && !female.contains("林逸"));

        String prompt = names.getFormattedRandomNamesForPrompt();
        String maleLine = prompt.split("\n")[1];
        assertTrue(maleLine.startsWith("男性："));
        assertEquals(10, maleLine.substring(3).split("、").length);
        assertFalse(prompt.endsWith("、"));
    }
}
