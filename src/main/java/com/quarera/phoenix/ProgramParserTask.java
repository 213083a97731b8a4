/*
 * Parses the downloaded temporary program and configuration files into the Program singleton on a
 * background thread, behind a non-cancelable progress dialog. The config file is parsed only after
 * the program file parses successfully, and a missing file or read error gives false. Afterwards
 * Program.save runs and both temporary files are deleted whatever the result, with an alert shown
 * first on failure.
 */
package com.quarera.phoenix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * プログラムの解析を処理するタスク
 */
class ProgramParserTask extends AsyncTask<Void, Void, Boolean> {
    private Context mContext;
    private ProgressDialog mDialog;
    private String mProgramFile;
    private String mConfigFile;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param programFile 仮のプログラムファイル名
     * @param configFile 仮のコンフィグファイル名
     */
    public ProgramParserTask(Context context, String programFile, String configFile) {
        mContext = context;
        mProgramFile = programFile;
        mConfigFile = configFile;

        // Creating the task starts it, so the caller only constructs it.
        execute();
    }

    @Override
    protected void onPreExecute() {
        LogUtil.d(this, "onPreExecute");
        mDialog = new ProgressDialog(mContext);
        mDialog.setTitle(R.string.program_decode);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage(mContext.getResources().getString(R.string.wait_message));
        mDialog.setCancelable(false);
        mDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... v) {
        LogUtil.d(this, "doInBackground");
        Program prog = Program.getInstance();
        FileInputStream fis;

        boolean result = false;
        try {
            fis = mContext.openFileInput(mProgramFile);
            result = prog.parseProgram(fis);
            fis.close();
            // The configuration is skipped when the program file failed to parse, and the overall
            // result stays false.
            if (result) {
                fis = mContext.openFileInput(mConfigFile);
                result = prog.parseConfig(fis);
                fis.close();
            }
        } catch (FileNotFoundException e) {
            result = false;
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        LogUtil.d(this, "onPostExecute");
        mDialog.dismiss();

        // The alert only reports the failure; the save and file deletion below still run.
        if (!result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage("Program decode error has occurred.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        // プログラムを保存し、仮のファイルを削除する
        Program.save(mContext);
        // The temporary files are deleted for both outcomes, after Program.save has run.
        mContext.deleteFile(mProgramFile);
        mContext.deleteFile(mConfigFile);
    }
}
