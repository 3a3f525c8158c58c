package jalmelin.fichaje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTest {

    @Test
    public void launchWithoutEmployeeShowsLoginDialog() {
        launch();
        AlertDialog login = (AlertDialog) MainApplication.getLoginDialog();
        assertTrue(login.isShowing());
        assertFalse(shadowOf(login).isCancelable());
        List<EditText> fields = new ArrayList<>();
        collect(login.getWindow().getDecorView(), fields);
        assertEquals(2, fields.size());
        assertEquals(string(R.string.IDEmpleado), fields.get(0).getHint().toString());
        assertEquals(string(R.string.Password), fields.get(1).getHint().toString());
    }

    static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText)
            fields.add((EditText) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), fields);
    }
}
