/*
 * Checks Engine's text table, where {n} in a text is filled from parameter n and a reference makes
 * one text id show another's text, and its distance and time formatting.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class EngineTest {

    @Test
    public void textsParamsAndRefs() {
        Engine.applyChoice(0);
        assertEquals("1,234 m", Engine.formatDistance(1234));
        Engine.setText(701, "Best {5}");
        Engine.setParam(5, "3:07.5");
        assertEquals("Best 3:07.5", Engine.getText(701));
        Engine.setTextRef(702, 701);
        assertEquals("Best 3:07.5", Engine.getString(702));
        Engine.setTextRef(702, -1);
        assertEquals("", Engine.getText(702));
        assertEquals("", Engine.getText(-1));
    }

    @Test
    public void formatsTime() {
        // Read as milliseconds, 187560 is 3 min 7.56 s, and the tenth is cut rather than rounded,
        // giving .5.
        assertEquals("3:07.5", Engine.formatTime(187560));
        assertEquals("0:00.0", Engine.formatTime(0));
    }
}
