/*
 * Opens a PDF in the bundled viewer and finishes at once. A path built from the "fileFolder" and
 * "fileName" extras is used when both are non-empty and that file exists on mounted storage;
 * otherwise the path of the intent's data URI is used. Either way the resulting path goes to
 * YourPdfViewerActivity as an extra.
 */
package com.valberel.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

public class OpenPdfActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String fileFolder = this.getIntent().getStringExtra("fileFolder");
		String fileName = this.getIntent().getStringExtra("fileName");
		if(fileFolder==null || fileFolder.equals("") || fileName==null || fileName.equals(""))
			openLocalPdf_outer();
		else
			openLocalPdf_inner(fileFolder, fileName);
		
		this.finish();
	}
	
	public void openLocalPdf_inner(String fileFolder,String fileName)
	{
		try
		{
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
			{
				return;
			}
			
			File folder = new File(fileFolder);
			if(!folder.exists())
			{
				folder.mkdirs();
			}
			
			File file = new File(fileFolder,fileName);
			
			// A missing file or unmounted storage launches nothing; the activity still finishes.
			if(file.exists())
			{
				openLocalPdf(file);
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void openLocalPdf_outer()
	{
		try
		{
			Uri uri = getIntent().getData();
			String filePath = uri.getPath();
			File file = new File(filePath);
			
			openLocalPdf(file);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void openLocalPdf(File file)
	{
		String filePath = file.getPath(); 
		
		Intent intentPDF = new Intent(this, YourPdfViewerActivity.class);
		intentPDF.putExtra("net.sf.andpdf.extra.PDFFILENAME",filePath);
		
		startActivity(intentPDF);
	}
}
