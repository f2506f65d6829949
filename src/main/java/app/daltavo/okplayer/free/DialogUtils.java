/*
 * Shows an alert telling the user the browser address where a movie is shared over Wi-Fi. The
 * two-argument form has only an OK button. The three-argument form adds, when the address is not
 * null, a Custom button that builds an http URL from the address and offers it to other apps as
 * video through a chooser titled with the movie title.
 */
package app.daltavo.okplayer.free;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

public class DialogUtils {
    public static void showWifiSharingDialog(final Context context, final String address){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.network_wifi);
        builder.setTitle("Wifi Sharing");
        builder.setMessage("Browser Address: "+address+"\n" +
                "Enter the address in your browser (Chrome, Firefox, Safari, Smart-TV...) to play movie\n"+
                "Refresh your browser to reload movie");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        // Tapping outside dismisses the dialog; OK also just closes it, because its listener does
        // nothing.
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }
    public static void showWifiSharingDialog(final Context context, final String address,final String title){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.network_wifi);
        builder.setTitle("Wifi Sharing");
        builder.setMessage("Browser Address: "+address+"\n" +
                "Enter the address in your browser (Chrome, Firefox, Safari, Smart-TV...) to play movie\n"+
                "Refresh your browser to reload movie");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // With a null address the Custom button is left out, so the dialog then matches the
        // two-argument form.
        if(address != null) {
            builder.setNeutralButton("Custom", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DebugLog.log("showWifiSharingDialog", "Custom vurl=" + address);
                    String pvurl = "http://" + address;
                    DebugLog.log("showWifiSharingDialog", "Custom url=" + pvurl);
                    Uri vUri = Uri.parse(pvurl);
                    Intent mIntent = new Intent(Intent.ACTION_VIEW);
                    mIntent.putExtra("title", title);

                    mIntent.setDataAndType(vUri, "video/*");

                    ((OkPlayer) context).startActivity(Intent.createChooser(mIntent, title));
                }
            });
        }
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

}
