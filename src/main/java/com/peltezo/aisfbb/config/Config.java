/*
 * Holds four connection settings, a thermal IP, a proxy mode, a host and a port. They are loaded
 * from the app-private file configfbb.txt when constructed and written back by saveToFile, in that
 * order joined by '#'. When the file is missing or empty, or does not split into exactly four
 * fields, defaults apply. The default proxy mode depends on whether the screen is large or bigger.
 */
package com.peltezo.aisfbb.config;

import android.content.Context;
import android.content.res.Configuration;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Config {

    private String ipThermal;
    private String proxy;
    private String host;
    private String port;
    private Context context;

    public Config(Context ctx){
        this.context = ctx;
        String configVal = readFile();
        boolean tablet = this.isTablet(this.context) ;
        // split drops trailing empty strings, so "a#b#c#" yields three fields and falls back to
        // defaults. "#proxy#host#port" keeps four fields with an empty thermal IP.
        if (configVal != null && !configVal.isEmpty()){
            String[] config = configVal.split("#");
            if (config.length == 4){
                this.ipThermal = config[0];
                this.proxy = config[1];
                this.host = config[2];
                this.port = config[3];
            }
            else{
                this.ipThermal = "";

                if (tablet)
                    this.proxy = "proxy";
                else
                    this.proxy = "NoProxy";

                this.host = "service-host.example";
                this.port = "2520";
            }
        }

        // Covers the cases the first branch skipped: readFile returned null because the file could
        // not be opened, or it returned an empty string.
        if (this.ipThermal == null){
            this.ipThermal = "";

            if (tablet)
                this.proxy = "proxy";
            else
                this.proxy = "NoProxy";

            this.host = "service-host.example";
            this.port = "2520";
        }
    }

    public void setIpThermal(String ip){
        this.ipThermal = ip;
    }

    public String getIpThermal(){
        return this.ipThermal;
    }

    public void setProxy(String proxy){
        this.proxy = proxy;
    }

    public String getProxy(){
        return this.proxy;
    }

    public void setHost(String host){
        this.host = host;
    }

    public String getHost(){
        return this.host;
    }

    public void setPort(String port){
        this.port = port;
    }

    public String getPort(){
        return this.port;
    }

    public boolean saveToFile(){
        FileOutputStream fos;
        try{
            // MODE_PRIVATE replaces any existing file content.
            fos = context.openFileOutput("configfbb.txt", Context.MODE_PRIVATE);
        }catch (FileNotFoundException ex){
            ex.printStackTrace();
            return false;
        }

        // A value containing '#' adds fields, so the next load falls back to defaults. A null
        // field is written as the text null.
        String config = this.ipThermal + "#" +
                        this.proxy + "#" +
                        this.host + "#" +
                        this.port;
        try{
            fos.write(config.getBytes());
            fos.close();
        }catch (IOException ex){
            ex.printStackTrace();
            try{
                fos.close();
            }catch (IOException ignored){
            }
            return false;
        }

        return true;
    }

    private String readFile(){
        FileInputStream fis;
        try{
            fis = context.openFileInput("configfbb.txt");
        }catch (FileNotFoundException ex){
            ex.printStackTrace();
            return null;
        }

        StringBuffer fileContent = new StringBuffer("");
        int n;
        byte[] buffer = new byte[1024];

        try{
            // Only one read of up to 1024 bytes is made, so longer content is cut off. A read
            // error leaves an empty result rather than null.
            n = fis.read(buffer);
        }catch (IOException ex){
            n = 0;
            ex.printStackTrace();
        }
        try{
            fis.close();
        }catch (IOException ex){
            ex.printStackTrace();
        }

        // Bytes are decoded with the platform default charset.
        if (n > 0)
            fileContent.append(new String(buffer, 0, n));

        return fileContent.toString();
    }

    public boolean isTablet(Context context) {
        // Both large and xlarge screens count, since the masked size values are ordered by size.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
