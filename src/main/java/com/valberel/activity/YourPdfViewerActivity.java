package com.valberel.activity;

import net.sf.andpdf.pdfviewer.PdfViewerActivity;

/**
 * 
 * @Description: 显示OpenPdfActivity传来的pdf文件
 * @File: YourPdfViewerActivity.java
 * @Package com.valberel.activity
 */
public class YourPdfViewerActivity extends PdfViewerActivity {
}
