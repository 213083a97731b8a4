/*
 * Downloads an application package over FTP in the background while a spinner dialog that cannot
 * be cancelled is shown. Afterwards it either opens the file with the package installer intent or
 * shows a network error alert. Building the task starts it at once, and the arguments must be the
 * host (optionally host:port), the user name and the password, in that order. The package is
 * written to a fixed name at the root of external storage. It counts as a success only when it
 * passes a size check, a package-name check and a signature check.
 */
package com.quarera.phoenix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class ApplicationUpdateTask extends AsyncTask<String, Void, Boolean> {

	private static final String APK_NAME = "phoenix.apk";
	/**
	 * This path is read once, when the class loads.
	 */
	private static final String APK_PATH = Environment.getExternalStorageDirectory().getPath();

	private Context mContext;
	private ProgressDialog mDialog;

	public ApplicationUpdateTask(Context context, String... path) {
		mContext = context;
		// The task starts inside the constructor, so the object must be created on the main
		// thread, and each instance downloads only once.
		execute(path);
	}

	@Override
	protected void onPreExecute() {
		LogUtil.d(this, "onPreExecute");
		mDialog = new ProgressDialog(mContext);
		mDialog.setTitle(R.string.update_application);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setMessage(mContext.getResources().getString(
				R.string.wait_message));
		mDialog.setCancelable(false);
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(String... args) {
		LogUtil.d(this, "doInBackground");
		// Fewer than three arguments would throw ArrayIndexOutOfBoundsException here.
		return downloadFtp(args[0], args[1], args[2]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		LogUtil.d(this, "onPostExecute");
		mDialog.dismiss();

		// This is the same path downloadFtp wrote to, and it is only opened when the checks
		// passed.
		final File f = new File(APK_PATH, APK_NAME);
		if (result) {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(f),
					"application/vnd.android.package-archive");
			mContext.startActivity(intent);
		} else {
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
			alertDialogBuilder.setMessage("A network error has occurred. Please retry it again after the connection recovers.");
			alertDialogBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// if this button is clicked, just close
							// the dialog box and do nothing
							dialog.dismiss();
						}
					});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}
	
    private boolean downloadFtp(String host, String user, String pass) {
        boolean result = false;
        FTPClient ftpc = new FTPClient();
        FileOutputStream fos = null;
        try {
    		ftpc.setDefaultTimeout(10 * 1000);

    		// "host:2121" connects to port 2121. A port that does not parse, or a host with more
    		// than one colon, keeps port 21 and connects to the text before the first colon.
    		String[] ary = host.split(":");
    		int port = 21;
    		if (ary.length == 2) {
    		    try {
    		    	port = Integer.parseInt(ary[1]);
    		    }
    		    catch (NumberFormatException e) {
    		    }
    		}
    		ftpc.setConnectTimeout(10 * 1000);
    		ftpc.connect(ary[0], port);

            int reply = ftpc.getReplyCode();
            // Every early return still runs the finally block, which closes the file and
            // disconnects.
            if (!FTPReply.isPositiveCompletion(reply)) {
            	return false;
            }

            ftpc.setSoTimeout(10 * 1000);
            
            if (!ftpc.login(user, pass)) {
            	return false;
            }
            // Binary type keeps the archive bytes unchanged, and passive mode makes the client
            // open the data connection.
            ftpc.setFileType(FTPClient.BINARY_FILE_TYPE);
            ftpc.enterLocalPassiveMode();
            ftpc.setDataTimeout(10 * 1000);
            final File file = new File(APK_PATH, APK_NAME);
            fos = new FileOutputStream(file);
            // The remote file has the same name as the local one and is looked up relative to the
            // login directory.
            if (!ftpc.retrieveFile(APK_NAME, fos)) {
            	return false;
            }

            // The stream is closed before the length and package are read so that every byte is on
            // disk. The second close in finally does no harm.
            fos.close();
            
            ftpc.logout();
            LogUtil.d(this, "'" + file.getPath() + "'  length = " + file.length());
            // Only a package of this application signed with the key of the running one is
            // installed.
            PackageManager pm = mContext.getPackageManager();
            PackageInfo apk = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo own = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            // Files of 100000 bytes or fewer are rejected. A null apk means the file could not be
            // parsed as a package.
            if (file.length() > 100000 && apk != null && own.packageName.equals(apk.packageName)
            		&& apk.signatures != null && Arrays.equals(apk.signatures, own.signatures)) {
            	result = true;
            }            
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        catch (SocketException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (ftpc.isConnected()) {
                    ftpc.disconnect();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
