/*
 * Downloads the program file and the configuration file from an FTP server on a background thread
 * while a non-cancelable spinner dialog is shown. Both files are written to the app's private
 * storage under their remote names. Only when both transfers succeed does it start a
 * ProgramParserTask on them; otherwise an alert reports a network error. Constructing the task
 * starts it, so the constructor has to be called from the UI thread, as AsyncTask.execute
 * requires.
 */
package com.quarera.phoenix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * プログラムのダウンロードを処理するタスク
 */
public class ProgramDownloadTask extends AsyncTask<String, Void, Boolean> {
    private Context mContext;
    private ProgressDialog mDialog;
    private static final String PROG_FILE_NAME = "AX.prg";
    private static final String CONF_FILE_NAME = "AX.cfg";

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param params FTPサーバーのホスト名、ユーザ名、パスワード
     */
    public ProgramDownloadTask(Context context, String... params) {
        mContext = context;

        // Execution starts here, so params must hold at least three strings in order: host with
        // optional ":port", user name and password.
        execute(params);
    }

    @Override
    protected void onPreExecute() {
        LogUtil.d(this, "onPreExecute");
        mDialog = new ProgressDialog(mContext);
        mDialog.setTitle(R.string.program_download);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage(mContext.getResources().getString(R.string.wait_message));
        mDialog.setCancelable(false);
        mDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        LogUtil.d(this, "doInBackground");
        // The three parameters are used by position; fewer than three throws
        // ArrayIndexOutOfBoundsException.
        return downloadFtp(params[0], params[1], params[2]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        LogUtil.d(this, "onPostExecute");
        mDialog.dismiss();

        if (result) {
            // The parser task starts itself in its constructor and reads the two files just
            // written.
            new ProgramParserTask(mContext, PROG_FILE_NAME, CONF_FILE_NAME);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage("A network error has occurred." +
                                " Please retry it again after the connection recovers.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * FTPによりプログラムをダウンロードする。
     *
     * @param hostPort ダウンロードするFTPサーバーのホスト名（":ポート"を付けられる）
     * @param user ダウンロードするFTPサーバーへ接続する際のユーザ名。
     * @param password ダウンロードするFTPサーバーへ接続する際のパスワード。
     */
    private boolean downloadFtp(String hostPort, String user, String password) {
        FTPClient ftpc = new FTPClient();
        FileOutputStream fos = null;
        boolean result = false;
        try {
            ftpc.setDefaultTimeout(10000);
            // For example, "host:2121" connects to host on port 2121. "host" and "host:abc" both
            // use port 21, and so does a value with two colons, which splits into three parts; in
            // each case the text before the first colon is the host.
            String[] hp = hostPort.split(":");
            int port = 21;
            try {
                if (hp.length == 2) {
                    port = Integer.parseInt(hp[1]);
                }
            } catch (NumberFormatException e) {
                // 数値でない場合デフォルトのポートを使う
            }
            ftpc.setConnectTimeout(10000);
            ftpc.connect(hp[0], port);
            // Connecting can succeed even when the server answers with a refusal code, so the
            // greeting reply is checked before logging in.
            if (!FTPReply.isPositiveCompletion(ftpc.getReplyCode())) {
                // Early returns still pass through the finally block, which closes the file and
                // disconnects.
                return result;
            }
            ftpc.setSoTimeout(10000);
            if (!ftpc.login(user, password)) {
                return result;
            }

            // Binary type keeps the file bytes unchanged, and passive mode has the client open the
            // data connection to the server.
            ftpc.setFileType(FTPClient.BINARY_FILE_TYPE);
            ftpc.enterLocalPassiveMode();
            ftpc.setDataTimeout(10000);
            fos = mContext.openFileOutput(PROG_FILE_NAME, Context.MODE_PRIVATE);
            if (!ftpc.retrieveFile(PROG_FILE_NAME, fos)) {
                return result;
            }
            // The program file is closed before the same variable is reused for the configuration
            // file.
            fos.close();
            fos = mContext.openFileOutput(CONF_FILE_NAME, Context.MODE_PRIVATE);
            if (!ftpc.retrieveFile(CONF_FILE_NAME, fos)) {
                return result;
            }
            fos.close();

            ftpc.logout();

            // Success is only reached after both retrievals and the logout have completed without
            // an exception.
            result = true;
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream may already be closed here on the success path; closing a
                // FileOutputStream again has no effect.
                if (fos != null) {
                    fos.close();
                }
                if (ftpc.isConnected()) {
                    ftpc.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
