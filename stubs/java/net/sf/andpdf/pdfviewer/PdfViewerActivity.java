/*
 * Stand-in for the andpdf library's PdfViewerActivity (a PDF renderer that no registry serves).
 * It renders nothing: it shows the named file's name and page count, or an error text when the
 * file is missing or is no PDF.
 */
package net.sf.andpdf.pdfviewer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PdfViewerActivity extends Activity {

	public static final String EXTRA_PDFFILENAME = "net.sf.andpdf.extra.PDFFILENAME";

	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![s\\w])");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView textView = new TextView(this);
		textView.setText(describe(getIntent().getStringExtra(EXTRA_PDFFILENAME)));
		setContentView(textView);
	}

	private String describe(String path) {
		try {
			File file = new File(path);
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				int read = 0;
				while (read < data.length) {
					read += in.read(data, read, data.length - read);
				}
			} finally {
				in.close();
			}
			String text = new String(data, "ISO-8859-1");
			if (!text.startsWith("%PDF-")) {
				return "Error: " + file.getName() + " is no PDF file";
			}
			int pages = 0;
			Matcher matcher = PAGE.matcher(text);
			// Counting /Type /Page markers in the raw text stands in for the library, which gets
			// the page count from the parsed document.
			while (matcher.find()) {
				pages++;
			}
			return file.getName() + ": " + pages + (pages == 1 ? " page" : " pages");
		} catch (Exception e) {
			return "Error: cannot open " + path;
		}
	}
}
