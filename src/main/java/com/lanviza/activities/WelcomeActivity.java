/*
 * Runs before the host app's main activity and decides how the user enters it. Each onResume
 * either shows a notice that must be accepted (acceptance is kept in this activity's private
 * preferences) or goes straight to an account check. The account check takes one of four routes:
 * verify the user by hashed device emails in anonymous mode, reuse a stored tester id, keep an
 * existing anonymous session, or register a tester for one chosen device account. Every route that
 * succeeds ends in uploadPendingEvents, which always calls launchMainActivity. The Bootstrap
 * singleton's session asset is shared by all of these steps, and onCreate initializes it before
 * anything reads it.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.lanviza.Config;
import com.lanviza.SessionAsset;
import com.lanviza.Strings;
import com.lanviza.api.ApiClient;
import com.lanviza.events.EventStore;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseHandler;
import com.lanviza.internal.Bootstrap;
import com.lanviza.session.SessionExpiry;
import com.lanviza.util.Accounts;
import com.lanviza.util.Dialogs;
import com.lanviza.util.Network;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;

/**
 * Welcome activity shown before the application's main activity.
 * <p/>
 * It is part of the login flow and also triggers upload of pending anonymous events
 */
public class WelcomeActivity extends Activity {

    /**
     * Body of the notice built in showWelcomeDialog. Answering Yes records acceptance and goes on
     * to the account check; No ends the process.
     */
    private static final String testerNoticeMessage =
            "This application is used for testing purposes only and its use is monitored. " +
                    "Please read ExampleCo's full privacy policy at http://exampleco.example/tester-tos-privacy.\n\n" +
                    "Did you read the privacy policy and would like to participate in the testing?";

    /**
     * Title of the notice dialog built in showWelcomeDialog.
     */
    private static final String noticeTitle = "NOTICE";

    /**
     * Base64 image data that loadIconDrawable decodes when the display density is at or above
     * DENSITY_HIGH.
     */
    private static final String highDensityIconBase64 =
            "iVBORw0KGgoAAAANSUhEUgAAAHgAAAB4CAIAAAC2BqGFAAAACXBIWXMAAAAAAAAAAAHqZRakAAAEJGlDQ1BJQ0MgUHJvZmlsZQAAOBGFVd9v21QUPolvUqQWPyBYR4eKxa9VU1u5GxqtxgZJk6XtShal6dgqJOQ6N4mpGwfb6baqT3uBNwb8AUDZAw9IPCENBmJ72fbAtElThyqqSUh76MQPISbtBVXhu3ZiJ1PEXPX6yznfOec7517bRD1fabWaGVWIlquunc8klZOnFpSeTYrSs9RLA9Sr6U4tkcvNEi7BFffO6+EdigjL7ZHu/k72I796i9zRiSJPwG4VHX0Z+AxRzNRrtksUvwf7+Gm3BtzzHPDTNgQCqwKXfZwSeNHHJz1OIT8JjtAq6xWtCLwGPLzYZi+3YV8DGMiT4VVuG7oiZpGzrZJhcs/hL49xtzH/Dy6bdfTsXYNY+5yluWO4D4neK/ZUvok/17X0HPBLsF+vuUlhfwX4j/rSfAJ4H1H0qZJ9dN7nR19frRTeBt4Fe9FwpwtN+2p1MXscGLHR9SXrmMgjONd1ZxKzpBeA71b4tNhj6JGoyFNp4GHgwUp9qplfmnFW5oTdy7NamcwCI49kv6fN5IAHgD+0rbyoBc3SOjczohbyS1drbq6pQdqumllRC/0ymTtej8gpbbuVwpQfyw66dqEZyxZKxtHpJn+tZnpnEdrYBbueF9qQn93S7HQGGHnYP7w6L+YGHNtd1FJitqPAR+hERCNOFi1i1alKO6RQnjKUxL1GNjwlMsiEhcPLYTEiT9ISbN15OY/jx4SMshe9LaJRpTvHr3C/ybFYP1PZAfwfYrPsMBtnE6SwN9ib7AhLwTrBDgUKcm06FSrTfSj187xPdVQWOk5Q8vxAfSiIUc7Z7xr6zY/+hpqwSyv0I0/QMTRb7RMgBxNodTfSPqdraz/sDjzKBrv4zu2+a2t0/HHzjd2Lbcc2sG7GtsL42K+xLfxtUgI7YHqKlqHK8HbCCXgjHT1cAdMlDetv4FnQ2lLasaOl6vmB0CMmwT/IPszSueHQqv6i/qluqF+oF9TfO2qEGTumJH0qfSv9KH0nfS/9TIp0Wboi/SRdlb6RLgU5u++9nyXYe69fYRPdil1o1WufNSdTTsp75BfllPy8/LI8G7AUuV8ek6fkvfDsCfbNDP0dvRh0CrNqTbV7LfEEGDQPJQadBtfGVMWEq3QWWdufk6ZSNsjG2PQjp3ZcnOWWing6noonSInvi0/Ex+IzAreevPhe+CawpgP1/pMTMDo64G0sTCXIM+KdOnFWRfQKdJvQzV1+Bt8OokmrdtY2yhVX2a+qrykJfMq4Ml3VR4cVzTQVz+UoNne4vcKLoyS+gyKO6EHe+75Fdt0Mbe5bRIf/wjvrVmhbqBN97RD1vxrahvBOfOYzoosH9bq94uejSOQGkVM6sN/7HelL4t10t9F4gPdVzydEOx83Gv+uNxo7XyL/FtFl8z9ZAHF4bBsrEwAACoNJREFUeAHtnctPG1cXwDF+gDF2MNgQXgbj8MZGBPiiiLaQZhEpVRefEinLrLLI7ltU6qJ/SXbdVkJJF22iJEDCG/IBERgwLwMxYGMGg/EbbEMPscTHB6nt8fieO6GDomjsOfeec373+M6d+xR9+PAhQ/gjTyCTvApBwykBATRSHAigBdCJCITD0f39/URSfLkv4YshbOw4OjpaXl622Ww7OzuPHz+OJQXuUqmYTTaosnwHvbe3Nzc3t7u7q1QqdTpdSUmJ3+/v6+uDL71e76NHj4CWz+ebnp4uLCysrq5GhcdGGe9ALy4ujoyMgAvAMRwOHx4eut3uQCAgk2UrlYqcnJxIJGK3b2dkHItEoqGhoY2NDYZh4P+nT5+ycRxbVkS9HR0KhdY+/12/fr2/v39lZSU1BlKp/Kef/iMSZeblqRUKeWqZkEtFGbTD4ZicnHzz5k00evLZyWNurmZKJFkdHd9UVVXp9eXwC5DJZNwyTFtqaqDh2WU2T8Nvf2VlNRoNp82hjAyxWCqRyOvqqnUVhrZWo0aTn8bMU86KDmh4oL148QIeaB6PD2rblK2Pk1AkkiiUBdWG+pq6yvbWJrmccmWCDRoQ9/b2vn8/cHgYjIMpvbdMpm/v3ftWpyvOzKT2goaqGBoMw8PDPT09mJShzCyWif7+EbudOTmJPQnSW45J5YYK2mKxjI19iEajSZmWPqFwOGg2TwyNjPv9eD+jC+bjgR4bG+vu7nY6HRcswPkYDPoWFha2HHS0g48YLywQRy9f/gENDKg6cLB+UQvj/DQ2NmXQV0gkGF5fsIF4REO/xOBg/+joKF3KMbfXrFbrmu0CApyPxEFDvQyxDG/SOP7E1wLv6lMTMz5fIL4YibtkQX/6ZHv+/DmvOjOXl+fnFxa9Xj8JmnHyJFJbRSLR9fU16EWZmJhCbsnFcTV2y+nc6n3bV6gphBf0hMJpFCAS0YGAf3BwcHh4lG+UY+DcHjf0viK3qYmAVqlUzc3NcnlOGiMijVn5vR77tgM6W9KYZ8KsiIAGrcenf+nsKkroSfICJycRxulCfj4TAe10Og8ODvDfAJNnvWm3u1x7yctzlyTyMHz27NnREXBG/W2yYrFtX11aslZWlrNKxUWYSERnZ2fv7+8iP23YUnA6d9km4SJPBHRTUxMXm3DSIjeliYA2mUw4sLhocTI7Ho+XSw6s0hIBDePWrIygIry7s475ykoENAz+U2HHVmkggNc9TQQ0zHdh6zMVeWjqo+klAhpmaqE5wE3RVw6am/NXMzWRiL6aqLh5RQQ0zEbkZtUVTE0E9O3bt4W1BBeChQhosVjMw2mGFzxH/kgENEwt1Gg0yJ6koA5ad2gtPCKgoVOprKwsBc+Rk4yOjn/doBUKhcFggAoEGRxbddvbdoeDYZsqNXkiEQ2m5ObmwoBWajahpdrb88xZUpz3ztZIUqBhRUlxcTFba5Dlj49DoYAbp9+cFGiwHscBLmUDY0B+fyASwXgRJwIaEMOaH4tlkQsFnLSBgA9WIiHoIgIaTLfb7YSm8qcRCjyu5XKlSJTGLP82KyKgIaJhbuPf6uTNDZlMUVJSnpuLMWWJCGjekExgiFKZXaEvw1lvQQS0SCTOyspK4CUPbpdXNJaXFuEYQgQ0dHR87sAjknkauahUSrSFiKRYgAO8nXt3VlQF6ryza9IXpEDD6nidrpS09RzzLy0t5JhD8slJgYaF3bBOGBaxJm8KmiSs9YSF4zfbuvR6vAEKUqCBmtFo4sny4PNFeLqiVqG92dbR9d2/MPf3IAi6okLX1tZ23kk+XAPl2vq6+/fvGAwVmPYQBA1udHbeobLWLA7BsrLyB/++p8nHewzGjCELGtp5nZ2dvBo/lMmyrl1TxikJQrfIggaju7q6Ghrq+BPXYjGd5eBEJqKfDwq1Wv3w4UPYV2ZzcxM6QILB4Orqutd7cF7mn3BNHDTsfFRUVKTVagExdDZBF/Dr169hiSet9QAnJyiddZdihzjomEbouIGBxNg1DL7AayOsgr9kDMYXaKOxF5whXkdf0Acfy8tht6Pcy99f7W8ogIYBcrVaSwWrXE5tfyUKoAFxS4uRCmipVPHgwX0qqumALihQU/EWlGo02K8qMU/pgNbr9fj9TbBHG4xI0CpgOqBhc7QffvgRutAw3YYRwrt3OzA1ntdFBzRYYDI1QY153hSE64YGarvEUgPNqw4QhDKmCBrBOx6pEEAjFYYA+qqD3tmhsOiTitJYSdKJaIvF+ttvf0SjqNPGQB0oBdVIMfz/apB6784rnZ62vHw5EAgw4TDqnmiHh57j4+jvv/dAt3hzc/15kxCusUHPL6z8+erdLrOBTDmGEpQyzPqfr6LSLGlD3Q0EvmcqUKsO2DXTsWVnGBsE15kFyBegGgwAM5C38EQFzTD7PT0jx1S3goVyBQPADDAGs4xRQYNjkUgQ/mF6eFkXFRtQQXd3v7rsNq1vkI0RP3nyhLSrsH+0y+X+9dfuzc0Nv58XW3mEw4FQ6HhhYQ1mYsJ4pkxGfI4g8cMUJidnbTb7+PhkNBoKBCi8pMQJo5wcjVicfetWK5wN1draFEeS+y1SzTuYXDAzY4EHzsjIVDC4H40G0nvYCnfPIQcoeBh/GBh4L5erHQ6nVqs2meoJHSRCBDRsO26xrI6Pj3k8+7ARKA8Rn5UT2BaNwu6egbdvnSqVGiKjvr7KYNCfCaTrIm1VB+wZHQoFp82Wyf+atxx2n4fasQUc0eSqikuLS1rbjc3G+uxsuUSSntEvrhENk49gVSEcEDRnWfK4XbOzs7TOpeDI9yw5hMiix+F2252OLVVeQWN9jUqVC6fOwZSrM5kULjhFtMu1v7hshRMKGMa5vr5J5a06BZ+TTwKDbZWVZVptkd5gqK02cBm8TxE0BLJ5bml89KPVCmcT+KEiTt76r04SFgnAok+DwXTrdouxsSa10GYN+uDAazbPz81ZFxd5t38/6SLMypLX1t5sbDQYjQ1sJ1mzqKNheqDH4+nrGx4bG/X7UTsKSBNMMn84smBmZthqnYcBhO+/74ANSZJfdZsU6NNeN8fu2trGyoplft4SDFLre0uSCFExCLKRkSG323XjRj0cT1lcrElmmn2CqgM2/t3ZYQaGpvZ2d5zMRtAfuNrVcfIlBBW3XJFTpC3P1xR+983NwkItrMONk/zLoOFU3b09t3Xt08dJ88KS+TjCi3OB4rhB91amJKuuxtjSaoSDuPLz86TSL/ScXATt84Wc0DG+vjEx8ZFhHP/Muji1YlMo1FptcVtbi66yHJY45OZmn8/nf3U09LGtrtpmZy2r64veA7/X6zovJ1wnJABBCf9cLqfymqKqsrapqb6qSne20eJpRENzwmZzwMFo7971Hni9QkWRkGlCAahMrimVd+7chVn3sSNYRT///AskW1hasG/aEqYXBNgSKCnT1dXUQSpRe3s728SCfAoEUIeyUrDvyiQRQCMVpQBaAI1EAEmNENECaCQCSGqEiBZAIxFAUiNEtAAaiQCSGiGiBdBIBJDUCBEtgEYigKRGiGgBNBIBJDVCRAugkQggqREiWgCNRABJjRDRAmgkAkhq/gLgXxpiZcAabQAAAABJRU5ErkJggg==";
    /**
     * Base64 image data that loadIconDrawable decodes on displays below DENSITY_HIGH.
     */
    private static final String lowDensityIconBase64 =
            "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAEJGlDQ1BJQ0MgUHJvZmlsZQAAOBGFVd9v21QUPolvUqQWPyBYR4eKxa9VU1u5GxqtxgZJk6XtShal6dgqJOQ6N4mpGwfb6baqT3uBNwb8AUDZAw9IPCENBmJ72fbAtElThyqqSUh76MQPISbtBVXhu3ZiJ1PEXPX6yznfOec7517bRD1fabWaGVWIlquunc8klZOnFpSeTYrSs9RLA9Sr6U4tkcvNEi7BFffO6+EdigjL7ZHu/k72I796i9zRiSJPwG4VHX0Z+AxRzNRrtksUvwf7+Gm3BtzzHPDTNgQCqwKXfZwSeNHHJz1OIT8JjtAq6xWtCLwGPLzYZi+3YV8DGMiT4VVuG7oiZpGzrZJhcs/hL49xtzH/Dy6bdfTsXYNY+5yluWO4D4neK/ZUvok/17X0HPBLsF+vuUlhfwX4j/rSfAJ4H1H0qZJ9dN7nR19frRTeBt4Fe9FwpwtN+2p1MXscGLHR9SXrmMgjONd1ZxKzpBeA71b4tNhj6JGoyFNp4GHgwUp9qplfmnFW5oTdy7NamcwCI49kv6fN5IAHgD+0rbyoBc3SOjczohbyS1drbq6pQdqumllRC/0ymTtej8gpbbuVwpQfyw66dqEZyxZKxtHpJn+tZnpnEdrYBbueF9qQn93S7HQGGHnYP7w6L+YGHNtd1FJitqPAR+hERCNOFi1i1alKO6RQnjKUxL1GNjwlMsiEhcPLYTEiT9ISbN15OY/jx4SMshe9LaJRpTvHr3C/ybFYP1PZAfwfYrPsMBtnE6SwN9ib7AhLwTrBDgUKcm06FSrTfSj187xPdVQWOk5Q8vxAfSiIUc7Z7xr6zY/+hpqwSyv0I0/QMTRb7RMgBxNodTfSPqdraz/sDjzKBrv4zu2+a2t0/HHzjd2Lbcc2sG7GtsL42K+xLfxtUgI7YHqKlqHK8HbCCXgjHT1cAdMlDetv4FnQ2lLasaOl6vmB0CMmwT/IPszSueHQqv6i/qluqF+oF9TfO2qEGTumJH0qfSv9KH0nfS/9TIp0Wboi/SRdlb6RLgU5u++9nyXYe69fYRPdil1o1WufNSdTTsp75BfllPy8/LI8G7AUuV8ek6fkvfDsCfbNDP0dvRh0CrNqTbV7LfEEGDQPJQadBtfGVMWEq3QWWdufk6ZSNsjG2PQjp3ZcnOWWing6noonSInvi0/Ex+IzAreevPhe+CawpgP1/pMTMDo64G0sTCXIM+KdOnFWRfQKdJvQzV1+Bt8OokmrdtY2yhVX2a+qrykJfMq4Ml3VR4cVzTQVz+UoNne4vcKLoyS+gyKO6EHe+75Fdt0Mbe5bRIf/wjvrVmhbqBN97RD1vxrahvBOfOYzoosH9bq94uejSOQGkVM6sN/7HelL4t10t9F4gPdVzydEOx83Gv+uNxo7XyL/FtFl8z9ZAHF4bBsrEwAAAAlwSFlzAAALEwAACxMBAJqcGAAABE9JREFUWAntVltPG1cQ/tZe24CNbxDAmNCWIqS2b7kQlMpNUBVUtW+t+kJ+WYrkRBX/AEGaVFWhlRABpRIPqdJUoSSWguy1wV4uwtft+Y45VqKsd5eql5eOBGt75/KdmTnfjLa5uWnBo1iWBU3T4Pf74fP5pBW/t1otNBp18YT4XfPora2me9FmYAYMhUKo1WowTROVSkWCyefzGBkZwdjYmNSp1arCpXcQrgAYnCemrK+vY2trC7u7uzg4OJAAqtUq4vE4MplPcHV6Gu++My4zQjsvojmVgE4CgQBOTk6wuLiIlZX76OkJIRKJdEAxM41GQwLS9RDmb9/GF59/BssS9fAg7ULaKDK4rus4Pj7GwsIClpeXRZrTGBgYkL+z9qr+zBDLEI9H8M2dO3j27HcEg0G0PGShKwA65cmz2SzW1lYxPj6Oer0uT0tw6o/Y+Znv/H5dgvjuwQOcnlbhP2tUm/N1frIFQIcEkMvlRPCfMDqals3XseryodlsIhyO4NcnT2AYRZkp+nISWwA0YHqPjo5kLd2cqAAK+P5+CYVCXt4KN1tHACrlKoCXJ4E3mw0cHppe1NEVAK3Z4SQZOj2vsIRe7LoCYOB0Oo3h4WHZYF6cKZAEXi5XPIF3BBAOh5FMJmXnK+duT9a8r68XT5/+BpIUwThJ17c0JOUahiHJyK2ZXg/SbLbEdUzIm+Rm1xUAS9Df3y9pls7dTqIAUK9QKGJycrJNRpxQDmILgPUmvZL1MpkMBF1LsnHrAzZeuXyAL7/6GleuXBLc4V4Cx2HELMzOzsrgHELFojO5cBSXyyY++vADJBJxySNumbPNADOmshCNRjE/P4/r1z8W/VDoDCG7rJL0fL725CQrepGuAGhMEHTEHWBqakpMwai8WnaO27oNxGIJXLw45qlk9OMIgAp0zNGaSqUwODiEugCjaXZm7b5JJhOyd1g+L2Ln6Q07XiMGfPEiJ7cgPcC2sRsw7fHNTenly9wZcDu9N9x3zwAD8xS9vb2CDw5x9963wmlTgrG72woodahrmkfSlj7s9BWMtzKglIPBgNwB83kDS0v3UTReCYd9XXuADhVg6i4trYC23CPpi6J8yy9n/zormXrJTaYuOGDv1R4eP/4FDx/+IK7f3vnqKsioVCqJnklhbu5TXL58CanRFAJiw2JDU9hb8rmxsWH5/T5Bt0GJ8PnzHRH0e4jfxZ5XwtDQBXGC0LnmAR1znSMRFQqG4IQBzMzM4NbcLUy+PyGD1+s1ccPEpN3e3ra4Pu3s/CEYbwurqz+KZtsX6C9IJ2RElR0J+Rz/eEoCoY9i0RBXNImbN2cxPX0VExPvyQVXy2bvWmtrP+PRow2B+FQEHpRkQ6O/UwiEnEI2DQZ7cO3aDG7cyEATQ8MKiKsVjcbkwKHSXz2xG2BmhPOCzWqaFbFnNKDzxBQG5ot/UngwldlYLC5D6Qz8X4iK+xYP/Ntg/gfwJ/muJoaHg9WOAAAAAElFTkSuQmCC";

    /**
     * Session asset flag read by hasAcceptedTos. When the flag is present, onResume skips the
     * notice dialog no matter what the stored preference says.
     */
    private static final String noTosKey = "no-tos";

    /**
     * Session asset flag marking a build that was started as an anonymous session.
     */
    private static final String anonymousKey = "anonymous";

    /**
     * Logged once checkAccountsAndProceed has ruled out anonymous mode and an existing tester id.
     */
    private static final String anonymousBuildMessage = "This is an anonymous build, checking accounts";

    /**
     * Every branch ends in launchMainActivity, so calling this always finishes this activity. The
     * upload itself is skipped when there is no network or when no files are pending.
     */
    private void uploadPendingEvents() {
        // check if network is available
        if (!Network.isConnected(this)) {
            Log.v(Config.TAG,"Not connected to network, skipping event upload");
            launchMainActivity();
            return;
        }

        /// upload previous events
        /// get number of pending events
        EventStore eventStore = new EventStore(this, Bootstrap.EVENTS_FOLDER);
        Log.v(Config.TAG,"There are " + eventStore.getPendingFileCount() + " files waiting to be uploaded");
        if (eventStore.getPendingFileCount() == 0){
            Log.v(Config.TAG,"No anonymous events waiting");
            launchMainActivity();
            return;
        }
        // launchMainActivity runs as soon as uploadAll returns.
        eventStore.uploadAll();
        launchMainActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first, because onResume and the callbacks read the session asset and options
        // from this singleton.
        Bootstrap.getInstance().initialize(this);

        if (!isTaskRoot()) {
            /// isTaskRoot() sometimes returns false in the first activity.
    	    /// if that's the case check that this activity is actually the Launcher
        	Intent intent = getIntent();
        	String action = intent.getAction();
        	// The null check on the action avoids calling equals on a missing action. Only a
        	// launcher MAIN intent finishes early, and this happens before the expire handling and
        	// before onResume's dialogs can run.
        	if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
        	    Log.w(Config.TAG, "isTaskRoot returned false, finishing early");
        	    finish();
        	    return;
        	}
        }

        /// expire session
        if (getIntent().hasExtra("expire")) {
            // The extra is cast to SessionExpiry and handed this activity. onResume returns early
            // while the same extra is present, so no notice, account check or launch starts from
            // this instance.
            SessionExpiry session = (SessionExpiry) getIntent().getSerializableExtra("expire");
            session.handle(this);
        }

    }

    /**
     * Returns true only when the session asset carries the no-tos flag. onResume treats this flag
     * and the saved preference as two separate ways to skip the notice.
     */
    private boolean hasAcceptedTos() {
        SessionAsset sessionAsset = Bootstrap.getInstance().getSessionAsset();
        return sessionAsset.hasFlag(noTosKey);
    }

    /**
     * Read fresh from the Bootstrap options on every call. checkAccountsAndProceed tests it before
     * anything else.
     */
    private boolean isAnonymousMode() {
        return Bootstrap.getInstance().getOptions().isAnonymousMode();
    }

    /**
     * Welcome screen allows the user to choose which email to send the stats to
     * or to continue as anonymous session
     */
    @Override
    protected void onResume() {
        // Runs again each time the activity comes back to the foreground, for example after the
        // add-account settings screen opened by openAddAccountSettings closes. The account check
        // then runs again and can find the new account.
        super.onResume();

        /// nothing to do while the session is being expired
        if (getIntent().hasExtra("expire")) {
            return;
        }

        // The preference is written by saveTosAccepted. getPreferences uses a file private to this
        // activity, so other activities do not see this value.
        if (!hasAcceptedTos() && !getPreferences(MODE_PRIVATE).getBoolean(Strings.PREF_TOS_ACCEPTED, false)) {
            // show terms of service dialog and wait
            showWelcomeDialog();
            return;

        } else {
            checkAccountsAndProceed();
        }
    }

    /**
     * Non-cancelable dialog whose only button leads to uploadPendingEvents and so to the main
     * activity. createTesterCallback uses it, so a failed registration still lets the app start
     * without a tester id.
     */
    private void showContinueDialog(String message) {

        AlertDialog.Builder builder = Dialogs.createBuilder(this);
        builder.setMessage(message);

        builder.setCancelable(false);

        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Dialogs.dismiss(dialog);
                uploadPendingEvents();
            }
        });
        final AlertDialog dialog = builder.create();

        // Showing is posted to the UI thread so the dialog can be shown from a response handler.
        // The isFinishing check skips showing on an activity that is closing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * Non-cancelable dialog whose only button finishes this activity without launching the main
     * activity. verifyTesterCallback uses it, so a failed verification stops entry to the app.
     */
    private void showExitDialog(String message) {

        AlertDialog.Builder builder = Dialogs.createBuilder(this);

        builder.setMessage(message);

        builder.setCancelable(false);

        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Dialogs.dismiss(dialog);
                finish();
            }
        });
        final AlertDialog dialog = builder.create();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * Handles the verifyTester response. For example, {"testerId":42,"secret":"s"} stores tester
     * 42 with its secret, reloads the session asset, uploads events and launches the main
     * activity. A response without testerId falls back to -1 and takes the error branch.
     */
    private ResponseHandler verifyTesterCallback = new ResponseHandler() {
        @Override
        public void onSuccess(String responseText) {
            super.onSuccess(responseText);

            Log.v(Config.TAG, "verifyTester returned " + responseText);

            try {
                JSONObject json = new JSONObject(responseText);
                int testerId = json.optInt("testerId",-1);
                String secret = json.optString("secret");

                // The reload happens after setTester so that later reads of the session asset see
                // the new tester.
                if (testerId != -1) {
                    Bootstrap.getInstance().getSessionAsset().setTester(testerId, secret);
                    Bootstrap.getInstance().reloadSessionAsset(WelcomeActivity.this);
                    uploadPendingEvents();
                } else {
                    // getString throws when "message" is missing. The catch below then shows the
                    // generic error and exits instead.
                    String message = json.getString("message");

                    // The account lookup repeats verifyTester's own: the app-specific type first,
                    // then a null type if that finds nothing. The user therefore sees the same
                    // emails whose hashes were sent.
                    List<String> accounts = Accounts.getAccountsByType(WelcomeActivity.this, "com.lanviza.app");
                    if (accounts.isEmpty()) {
                        accounts = Accounts.getAccountsByType(WelcomeActivity.this, null);
                    }
                    // For two accounts a and b this adds "Emails on device:" and then one
                    // tab-bulleted line for each account below the server's message.
                    String accountsMessage = "Emails on device: \n";
                    for (String s : accounts) {
                        accountsMessage += "\t* " + s + "\n";
                    }

                    message += "\n" + accountsMessage;

                    Log.i(Config.TAG, "verifyTester response with error message " + message);
                    showExitDialog(message);
                }

            } catch (Exception e) {
                Log.e(Config.TAG, "Something died", e);
                showExitDialog(Strings.ERROR_MESSAGE);
            }
        }

        @Override
        public void onFailure(Throwable t, String errorMessages) {
            super.onFailure(t, errorMessages);

            String message = Strings.ERROR_MESSAGE;

            // A refused connection gets its own message; every other failure gets the generic one.
            if (t instanceof ConnectException) {
                message = Strings.CONNECTION_ERROR_MESSAGE;
            }

            showExitDialog(message);
        }

    };
    /**
     * Handles the createTester response. Both paths dismiss the spinner first. Unlike
     * verification, both failure paths end in the continue dialog rather than the exit dialog.
     */
    private ResponseHandler createTesterCallback = new ResponseHandler() {
        @Override
        public void onSuccess(String responseText) {
            super.onSuccess(responseText);
            dismissProgress();

            Log.v(Config.TAG, "createTester returned " + responseText);

            try {
                JSONObject json = new JSONObject(responseText);
                // getInt and getString require both keys. If either is missing, an exception is
                // thrown and the catch shows the continue dialog, with no tester stored.
                int testerId = json.getInt("testerId");
                String secret = json.getString("secret");

                Bootstrap.getInstance().getSessionAsset().setTester(testerId, secret);
                Bootstrap.getInstance().reloadSessionAsset(WelcomeActivity.this);
                uploadPendingEvents();

            } catch (Exception e) {
                Log.e(Config.TAG, "Something died", e);
                showContinueDialog(Strings.ERROR_MESSAGE);
            }
        }

        @Override
        public void onFailure(Throwable t, String errorMessages) {
            super.onFailure(t, errorMessages);
            dismissProgress();

            Log.e(Config.TAG, "createTester failed with " + errorMessages, t);

            String message = Strings.ERROR_MESSAGE;

            if (t instanceof ConnectException) {
                message = Strings.CONNECTION_ERROR_MESSAGE;
            }

            showContinueDialog(message);
        }
    };

    /**
     * Nulling the field marks that no spinner is open; showProgressAndCreateTester replaces it on
     * its next call.
     */
    private void dismissProgress() {
        Dialogs.dismiss(progressDialog);
        progressDialog = null;
    }

    /**
     * Used only in anonymous mode. It sends comma-joined email hashes with the project and build
     * ids, and verifyTesterCallback takes the result.
     */
    private void verifyTester() {

        List<String> accounts = Accounts.getAccountsByType(this, "com.lanviza.app");

        // If no account of the app-specific type exists, every account returned for a null type is
        // used instead.
        if (accounts.isEmpty()) {
            accounts = Accounts.getAccountsByType(this, null);
        }

        SessionAsset sessionAsset = Bootstrap.getInstance().getSessionAsset();

        ApiClient client = new ApiClient(sessionAsset.getServerEndpoint());

        // The emails go to the server only as hashes, never as plain text.
        String hashedEmails = hashEmails(accounts);
        String buildId = String.valueOf(sessionAsset.getBuildId());
        String projectId = String.valueOf(sessionAsset.getProjectId());

        RequestParams params = new RequestParams();
        params.put("hashedEmails", hashedEmails);
        params.put("projectId", projectId);
        params.put("buildId", buildId);

        client.verifyTester(params, verifyTesterCallback);
    }

    /**
     * Registers the chosen email. The session values are joined with hyphens into a token; with
     * tester id 0, project 7, build 12 and android id "abc" the token is "0-7-12-abc".
     */
    private void createTester(String email) {
        SessionAsset sessionAsset = Bootstrap.getInstance().getSessionAsset();
        ApiClient client = new ApiClient(sessionAsset.getServerEndpoint());

        // Inside checkAccountsAndProceed this is reached only after getTesterId() > 0 has failed,
        // so the tester id in the token is zero or negative there.
        String testerId = String.valueOf(sessionAsset.getTesterId());
        String projectId = String.valueOf(sessionAsset.getProjectId());
        String buildId = String.valueOf(sessionAsset.getBuildId());
        String androidId = sessionAsset.getAndroidId();

        String token = testerId+"-"+projectId+"-"+buildId+"-"+androidId;

        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("token", token);

        client.createTester(params, createTesterCallback);
    }

    /**
     * Set by showProgressAndCreateTester and cleared by dismissProgress inside
     * createTesterCallback. Only one registration spinner is tracked at a time.
     */
    private ProgressDialog progressDialog = null;

    /**
     * The spinner is non-cancelable and indeterminate, so the user waits until
     * createTesterCallback dismisses it.
     */
    private void showProgressAndCreateTester(String email) {
        progressDialog  = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMax(0);
        progressDialog.setIcon(loadIconDrawable());
        progressDialog.setMessage("Please Wait..");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);

        // If the activity is finishing, the spinner is not shown, but the request below is still
        // sent.
        if(!isFinishing())
            progressDialog.show();
        createTester(email);
    }


    /**
     * Lowercases each email, hashes it with md5Hex and joins the results with commas, with no
     * trailing comma. Lowercasing makes "A@x" and "a@x" give the same hash. An empty list returns
     * an empty string, and two emails give two 32-digit hashes separated by one comma.
     */
    private String hashEmails(List<String> emails) {
        String ret = "";

        if (emails.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(md5Hex(emails.get(0).toLowerCase()));

            for (int i = 1; i < emails.size(); ++i) {
                sb.append(",").append(md5Hex(emails.get(i).toLowerCase()));
            }

            ret = sb.toString();
        }

        return ret;
    }

    // MD5 hash-ers
    private String md5Hex(String s) {
        try {
            // getBytes without an argument uses the platform default charset. Any failure returns
            // an empty string, which leaves an empty entry between the commas.
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes()));
        } catch (Throwable t) {
            Log.e(Config.TAG, "md5 Exception " + t.getMessage());
            return "";
        }
    }

    private String hex(byte[] array) {
        // Two lowercase hex digits per digest byte.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; ++i) {
            // OR-ing with 0x100 forces three hex digits so the leading zero survives. Byte 5 gives
            // "105" and then "05"; byte -1 becomes 255, then "1ff", then "ff". A 16-byte MD5
            // digest gives 32 characters.
            sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString();
    }

    /**
     * The order of the checks sets the priority. Anonymous mode always goes to verification, even
     * when a tester id is already stored. Next comes a stored tester id, then the anonymous flag,
     * and only then the device accounts.
     */
    private void checkAccountsAndProceed() {
        final SessionAsset sessionAsset = Bootstrap.getInstance().getSessionAsset();

        if (isAnonymousMode()) {
            verifyTester();
            return;
        }

        if (sessionAsset.getTesterId() > 0) {
            // Already logged-in with an account, upload all anonymous events pending
            uploadPendingEvents();
            return;
        }

        Log.v(Config.TAG, anonymousBuildMessage);

        if (sessionAsset.hasFlag(anonymousKey)) {
            // Already started as an anonymous session, upload all anonymous events pending and continue
            uploadPendingEvents();
            return;
        }

        /// Check for multiple accounts, and ask to choose if more than one

        final List<String> accounts = Accounts.getAccounts(this);

        // With exactly one account, registration starts without asking the user to choose.
        if (accounts.size() == 1) {
            Log.d(Config.TAG, Strings.ONE_ACCOUNT_FOUND);
            showProgressAndCreateTester(accounts.get(0));
            return;

            /// if there are no accounts continue as an anonymous session
        } else if (accounts.size() == 0) {
            Log.d(Config.TAG, "No accounts available on the device, continuing as an anonymous session");
            uploadPendingEvents();
            return;

            // alert dialog with listView accounts selector
        } else {

            AlertDialog.Builder builder = Dialogs.createBuilder(this);
            builder.setTitle(Strings.CHOOSE_ACCOUNT_TITLE);
            builder.setCancelable(false);

            // Items are added in the same order as accounts, so a tapped index below
            // accounts.size() is that account. The optional add-account entry always comes last.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
            for (String account: accounts) {
                adapter.add(account);
            }

            // note: this is somewhat of a hack. we're extending this string array by
            // a non-existent account option - we will later use this to open account settings
            Intent addAccountIntent = new Intent(Settings.ACTION_ADD_ACCOUNT);

            // The add-account entry is offered only when some activity can handle
            // ACTION_ADD_ACCOUNT, so that openAddAccountSettings has somewhere to go.
            List availableActivities =
                    Bootstrap.getInstance().resolveIntentActivities(this, addAccountIntent);
            boolean isIntentSafe = availableActivities.size() > 0;

            if (isIntentSafe) {
                adapter.add(Strings.ADD_ACCOUNT_OPTION);
            }

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // An index of accounts.size() or more can only be the appended add-account
                    // entry.
                    if (which >= accounts.size()) {
                        // non-existing account means we add account
                        openAddAccountSettings();
                    } else {
                        String accountEmail = adapter.getItem(which);
                        Log.v(Config.TAG, "You have selected email " + accountEmail);
                        showProgressAndCreateTester(accountEmail);
                    }
                    Dialogs.dismiss(dialog);
                }
            });

            // The chooser is non-cancelable, so the flow waits until an item is picked.
            if(!isFinishing())
                builder.show();


        }
    }

    /**
     * commit writes the flag to disk before it returns, so onResume reads true after the next
     * resume.
     */
    private void saveTosAccepted() {
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putBoolean(Strings.PREF_TOS_ACCEPTED, true);
        editor.commit();
    }


    /**
     * Acceptance is saved before the account check, so a later onResume does not ask again.
     */
    private OnClickListener acceptTosListener = new OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            saveTosAccepted();
            Dialogs.dismiss(dialog);
            checkAccountsAndProceed();
        };
    };

    /**
     * When this screen closes, onResume runs the account check again.
     */
    private void openAddAccountSettings() {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        startActivity(intent);
    }


    /**
     * Answering No ends the whole process with status 0, not just this activity.
     */
    private OnClickListener exitClickListener = new OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            System.exit(0);
        };
    };

    /**
     * The notice is cancelable, so cancelling it, for example with the back button, ends the
     * process just like No.
     */
    private OnCancelListener cancelListener = new OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            System.exit(0);
        };
    };

    /**
     * Chooses the larger image at DENSITY_HIGH (240 dpi) or above, then wraps the decoded bytes in
     * a stream so BitmapDrawable can read them.
     */
    private Drawable loadIconDrawable() {
        String s;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
            s = highDensityIconBase64;
        } else {
            s = lowDensityIconBase64;
        }

        byte[] bytes = Base64.decode(s, Base64.DEFAULT);
        InputStream inputStream = new ByteArrayInputStream(bytes);
        return new BitmapDrawable(getResources(), inputStream);
    }

    /**
     * Builds the notice: Yes goes to acceptTosListener, while No and cancel both go to the exit
     * listeners.
     */
    private void showWelcomeDialog() {
        Log.v(Config.TAG, "Showing welcome dialog");
        AlertDialog.Builder builder = Dialogs.createBuilder(this);
        Drawable logo = loadIconDrawable();

        builder.setIcon(logo);
        builder.setMessage(testerNoticeMessage);
        builder.setTitle(noticeTitle);
        builder.setPositiveButton("Yes", acceptTosListener);
        builder.setNegativeButton("No", exitClickListener);
        builder.setCancelable(true);
        builder.setOnCancelListener(cancelListener);

        AlertDialog alert = builder.create();
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * A name starting with a dot is taken relative to the app's package, so ".MainActivity" in
     * package a.b becomes "a.b.MainActivity". If loading fails, it tries the package plus a dot
     * plus the name, so "MainActivity" becomes "a.b.MainActivity". Bootstrap records each name
     * just before it is tried, and a second failure throws the ClassNotFoundException to
     * launchMainActivity.
     */
    private Class loadMainActivityClass(String mainActivityName) throws ClassNotFoundException {
        Class c;

        if (mainActivityName.startsWith(".")) {
            Log.v(Config.TAG, "Prefixing activity name with " + getPackageName());
            mainActivityName = getPackageName() + mainActivityName;
        }

        Bootstrap.getInstance().setMainActivity(mainActivityName);

        try {
            c = Class.forName(mainActivityName);

        } catch (ClassNotFoundException e) {
            Log.v(Config.TAG, "Can't load " + mainActivityName + ", trying to prefix with " + getPackageName());
            Bootstrap.getInstance().setMainActivity(getPackageName() + "." + mainActivityName);
            c = Class.forName(getPackageName() + "." + mainActivityName);
        }

        return c;
    }

    /**
     * Finishes this activity first, then reads the main activity's name from this activity's own
     * manifest meta-data. Any failure, including missing meta-data or a class that cannot be
     * found, is logged and ends the process with status 1.
     */
    private void launchMainActivity() {
        try {
            finish();

            ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            String mainActivityName = ai.metaData.getString("com.lanviza.sdk.mainActivity");
            Log.v(Config.TAG, "Switching to " + mainActivityName);

            Class c = loadMainActivityClass(mainActivityName);

            // Copies the incoming intent so its action, data and extras reach the main activity;
            // only the target class changes.
            Intent i = new Intent(getIntent());
            i.setClass(this, c);

            startActivity(i);
            // Passing zero for both animations makes the switch to the main activity happen
            // without a transition.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            Log.e(Config.TAG, Strings.LAUNCH_MAIN_ACTIVITY_FAILED, e);
            System.exit(1);
        }
    }

}
