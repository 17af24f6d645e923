/*
 * Checks that every constant in each nested class of R resolves, under Robolectric, to a resource
 * of that nested class's type and that field's name.
 */
package bh.truetech.codedraft;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RTest {

    @Test
    public void everyFieldOfRNamesAResourceOfItsTypeAndName() throws IllegalAccessException {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                // Reading with a null instance works because R constants are static ints.
                int id = field.getInt(null);
                assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
                // Resource names with dots become fields with underscores, so "Theme.App" must
                // match Theme_App.
                assertEquals(field.getName(), resources.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }
}
