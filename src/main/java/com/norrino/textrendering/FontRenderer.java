/*
 * Turns a set of characters in a named font and size into an 8-bit alpha glyph atlas plus a
 * BMFont-style text descriptor, queued for native code under a GL texture id. getTexture first
 * asks FontManager for a cached atlas matching a FontDescription; on a miss it measures, lays out
 * and draws the glyphs, then queues the job and saves it to disk. Callers read textureWidth,
 * textureHeight and textureDefinition before calling loadTexture on the GL thread, because that
 * call uploads the pixels and drops the job.
 */
package com.norrino.textrendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.UUID;

public class FontRenderer {
	
	/**
	 * One finished atlas: its pixel size, its descriptor text, and one alpha byte per texel, row
	 * after row with no padding.
	 */
	public class FontRendererJob{
		
		private int mWidth, mHeight;
		private String mDefinitionString;
		private ByteBuffer mTextureData;
		
		public int getWidth() {
			return mWidth;
		}
		public int getHeight() {
			return mHeight;
		}
		public String getDefinitionString() {
			return mDefinitionString;
		}
		public ByteBuffer getTextureData() {
			// Rewinds on every call because copyPixelsToBuffer leaves the position at the end, and
			// glTexImage2D reads from the current position.
			return (ByteBuffer) ((Buffer) this.mTextureData).rewind();
		}
		
		public FontRendererJob(int width, int height, String definitionString,
				ByteBuffer textureData) {
			this.mWidth = width;
			this.mHeight = height;
			this.mDefinitionString = definitionString;
			this.mTextureData = textureData;
		}
	}
	
	
	/**
	 * Keeps atlases across runs. A table from FontDescription to a base path is stored in the
	 * app-private file fontrenderercache. Each base path names a .frt file holding the pixel bytes
	 * and a .frd file holding width, height and descriptor.
	 */
	public class FontManager{
		private Context mContext;
		private File mCacheFolderPath;
		private Hashtable<FontDescription, String> mCacheData;
		/**
		 * @return the cacheData
		 */
		public Hashtable<FontDescription, String> getCacheData() {
			return mCacheData;
		}
		
		public FontManager(Context context){
			this.mContext = context;
			this.mCacheFolderPath = mContext.getExternalCacheDir();
			// getExternalCacheDir returns null when external storage is unavailable, so atlases
			// then go to the internal cache.
			if (mCacheFolderPath == null) mCacheFolderPath = mContext.getCacheDir();
			Log.i("rend", mCacheFolderPath.getAbsolutePath());
			this.mCacheData = new Hashtable<FontDescription, String>();
			
			this.loadCacheInfo();
		}
		
		/**
		 * Filters font file reads so that only byte arrays ("[B") can be resolved; any other class
		 * descriptor raises InvalidClassException. Strings and the shorts in .frd files need no
		 * class resolution, so they still pass.
		 */
		private ObjectInputStream openFontFileStream(FileInputStream in) throws IOException
		{
			return new ObjectInputStream(in) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass streamClass) throws IOException, ClassNotFoundException {
					if (!"[B".equals(streamClass.getName())) {
						throw new InvalidClassException(streamClass.getName(), "Unexpected class in font file");
					}
					return super.resolveClass(streamClass);
				}
			};
		}
		
		private void closeQuietly(Closeable stream)
		{
			try{
				if(stream!=null) stream.close();
			}catch(IOException e){
			}
		}
		
		/**
		 * Draws random UUID names until no file exists at folder/name plus any of the extensions,
		 * then returns the path without an extension. With .frt and .frd, a draw is rejected if
		 * either file already exists.
		 */
		private String getUniqueFilenameInFolder(File folder, String[] extensions)
		{
			String randomFileName, absoluteFileName;
			boolean valid=true;
			do{
				valid = false;
				randomFileName = UUID.randomUUID().toString();
				absoluteFileName = new File(folder, randomFileName).getPath();
				for(String extension: extensions){
					valid |= new File(absoluteFileName.concat(extension)).exists();
					if(valid) break;
				}
			}while(valid);
			return absoluteFileName;
		}
		
		/**
		 * Loads the stored table, drops entries whose .frt or .frd file is gone, writes the pruned
		 * table back, then deletes atlas files that no entry refers to. A missing or unreadable
		 * cache file, as on a first run, is logged and leaves an empty table.
		 */
		@SuppressWarnings("unchecked")
		void loadCacheInfo(){
			FileInputStream cacheFileInput = null;
			try{
			cacheFileInput = mContext.openFileInput("fontrenderercache");
			ObjectInputStream cacheInputStream = new ObjectInputStream(cacheFileInput);
			mCacheData = (Hashtable<FontDescription, String>) cacheInputStream.readObject();
			cacheInputStream.close();
			}catch (Exception e) {
				Log.e("rend", e.toString());
			}finally{
				closeQuietly(cacheFileInput);
			}
			
			if(mCacheData==null){
				mCacheData = new Hashtable<FontDescription, String>();
			}
			
			// Kept entries go into a new table, so mCacheData is not modified while its key set is
			// being iterated.
			Hashtable<FontDescription, String> tmpCache = new Hashtable<FontDescription, String>();
			for (FontDescription desc: mCacheData.keySet()) {
				String filename = mCacheData.get(desc);
				if(new File(filename.concat(".frt")).exists()&&new File(filename.concat(".frd")).exists()){
					tmpCache.put(desc, filename);
				}
			}
			mCacheData = tmpCache;		
			
			FileOutputStream cacheFileOutput = null;
			try{
				cacheFileOutput = mContext.openFileOutput("fontrenderercache", Context.MODE_PRIVATE);
				ObjectOutputStream cacheOutputStream = new ObjectOutputStream(cacheFileOutput);
				cacheOutputStream.writeObject(mCacheData);
				cacheOutputStream.flush();
				cacheOutputStream.close();
			} catch (Exception e){
				Log.e("rend", e.getLocalizedMessage());
			} finally {
				closeQuietly(cacheFileOutput);
			}
			
			// delete .frt/.frd files whose path is not among the cached file names
			for (String fileName: mCacheFolderPath.list()) {
				int dotIndex = fileName.lastIndexOf('.');
				String extension="";
				if(dotIndex>0)extension = fileName.substring(dotIndex+1);
				
				// Hashtable.contains tests values, which are the stored base paths; a path built
				// the same way saveFont built it matches. Example: abc.frt is deleted when
				// folder/abc is absent from the values. Names whose only dot is at index 0, or
				// that have no dot, get an empty extension and are kept.
				if(extension.equals("frt")&&!mCacheData.contains(new File(mCacheFolderPath, fileName.substring(0, dotIndex)).getPath())){
					new File(mCacheFolderPath, fileName).delete();
				}
				if(extension.equals("frd")&&!mCacheData.contains(new File(mCacheFolderPath, fileName.substring(0, dotIndex)).getPath())){
					new File(mCacheFolderPath, fileName).delete();
				}
			}
		}
		
		/**
		 * Writes the pixel file, then the size and descriptor file, and only then adds the entry
		 * and rewrites the cache file. A failure part way therefore leaves files without an entry,
		 * and the next loadCacheInfo deletes them.
		 */
		public void saveFont(FontRendererJob job, FontDescription desc){
			final String fileExtensions[] = new String[]{".frt", ".frd"};
			String filename = getUniqueFilenameInFolder(mCacheFolderPath, fileExtensions);
			FileOutputStream fout = null;
			ObjectOutputStream objOut = null;
			
			try{
				fout = new FileOutputStream(filename.concat(fileExtensions[0]));
				objOut = new ObjectOutputStream(fout);
				objOut.writeObject(job.getTextureData().array());
				objOut.flush();
				objOut.close();				
				
				fout = new FileOutputStream(filename.concat(fileExtensions[1]));
				objOut = new ObjectOutputStream(fout);
				objOut.writeShort(job.getWidth());
				objOut.writeShort(job.getHeight());
				objOut.writeObject(job.getDefinitionString());
				objOut.flush();
				objOut.close();			
				
				mCacheData.put(desc, filename);
				fout = mContext.openFileOutput("fontrenderercache", Context.MODE_PRIVATE);
				objOut = new ObjectOutputStream(fout);
				objOut.writeObject(mCacheData);
				objOut.flush();
				objOut.close();
			}catch(Exception e){
				Log.e("rend", e.getLocalizedMessage());
				e.printStackTrace();
			}finally{
				closeQuietly(fout);
			}
		}
		
		/**
		 * Returns the cached atlas for an equal description, or null when there is no entry, a
		 * file is missing, or any read fails, including a rejection by the class filter. Reads
		 * follow saveFont's write order: a byte array from .frt, then short, short and string from
		 * .frd.
		 */
		public FontRendererJob loadFontByDescription(FontDescription desc){
			FileInputStream fin = null;
			ObjectInputStream objIn = null;
			FontRendererJob job = null;
			try{
				String fileName = mCacheData.get(desc);
				if(fileName!=null&&new File(fileName.concat(".frt")).exists()&&new File(fileName.concat(".frd")).exists()){
					fin = new FileInputStream(fileName.concat(".frt"));
					objIn = openFontFileStream(fin);
					byte[] readBytes = (byte[])objIn.readObject();
					ByteBuffer textureData = ByteBuffer.wrap(readBytes);
					objIn.close();
					
					fin = new FileInputStream(fileName.concat(".frd"));
					objIn = openFontFileStream(fin);
					short width = objIn.readShort();
					short height = objIn.readShort();
					String definition = (String) objIn.readObject();
					objIn.close();
					
					job = new FontRendererJob(width, height, definition, textureData);
				} else{
					if(fileName==null) Log.i("rend", "fileName==null");
					Log.i("rend", "loadFontByDescription null");
				}
			}catch(Exception e){
				Log.e("rend", e.toString());
				job = null;
			}finally{
				closeQuietly(fin);
			}
			
			return job;
		}
	}
	
	private Context mContext;
	
	/**
	 * Static, so jobs queued by one instance are visible to every instance; keys are native
	 * texture ids, and a later getTexture with the same id replaces the job.
	 */
	private static Hashtable<Integer, FontRendererJob> mRendererJobs;
	
	public Hashtable<Integer, FontRendererJob> getRendererJobs()
	{
		if (mRendererJobs == null) mRendererJobs = new Hashtable<Integer, FontRendererJob>();
		return mRendererJobs;
	}
	
	FontManager manager;
	
	static FontRenderer instance = null;
	
	public FontRenderer(Context context) {
		this.mContext = context;
		this.manager = new FontManager(this.mContext);
		if (mRendererJobs == null) mRendererJobs = new Hashtable<Integer, FontRendererJob>();
	}
	
	public static FontRenderer getInstance(Context context){
		if(instance==null) instance = new FontRenderer(context);
		return instance;
	}
	
	/**
	 * aString is the character set to place in the atlas, not text to lay out. Each char gets one
	 * grid cell, and the triple of size, font name and characters is the cache key.
	 */
	public void getTexture(int nNativeTextureID, String aString, String aFontName, float aFontSize){
		FontDescription desc = new FontDescription(aFontSize, aFontName, aString);
		FontRendererJob newJob = manager.loadFontByDescription(desc);
		if(newJob!=null){
			mRendererJobs.put(nNativeTextureID, newJob);
		}else{
		
			char[] charList = aString.toCharArray();
			StringBuilder definitionStringBuilder = new StringBuilder();
			
			final int rectsN = charList.length;
			
			// setting the paint object
			Paint paint = new Paint();
			paint.setTypeface(Typeface.create(aFontName, Typeface.NORMAL));
			paint.setTextSize(aFontSize);
			
			definitionStringBuilder.append(String.format("info face=\"%1$s\" size=%2$d bold=0 italic=0 charset=\"\" unicode=0 stretchH=100 smooth=1 aa=1 padding=0,0,0,0 spacing=0,0\n", 
				aFontName, (int) aFontSize));
	
			float[] charWidths = new float[charList.length];
			paint.getTextWidths(charList, 0, charList.length, charWidths);
			
			Rect[] rects = new Rect[rectsN];												// FONT GLYPHS
			Rect glyphDimensions = new Rect(0,0,0,0);				// GENERAL GLYPH DIMENSIONS
			
			// Rect.union with a point grows the rect from the origin, so glyphDimensions ends up
			// as the widest glyph width by the tallest glyph height, which is the size of every
			// grid cell.
			for(int i = 0; i<rectsN; ++i){
				rects[i] = new Rect();
				paint.getTextBounds(charList, i, 1, rects[i]);
				glyphDimensions.union(rects[i].width(), rects[i].height());
			}
			glyphDimensions.offsetTo(0, 0);

			// calculating the texture and the GRID dimensions
			float textureApproxDimension = (float) Math.ceil(
				Math.sqrt(
					(float) (rectsN * glyphDimensions.width() * glyphDimensions.height())));
			
			// The grid aims at a square covering the total cell area, then adds a column and then
			// a row if cells are still short. Example: 10 glyphs in 12 by 20 cells give a side of
			// 49, a 4 by 2 grid of 8 cells, then 5 by 2, and a 60 by 40 texture.
			int gridXSize = (int) (textureApproxDimension / glyphDimensions.width()),
				gridYSize = (int) (textureApproxDimension / glyphDimensions.height());
			
			if(gridXSize*gridYSize<rectsN) ++gridXSize;
			if(gridXSize*gridYSize<rectsN) ++gridYSize;

			int textureWidth = glyphDimensions.width() * gridXSize;
			int textureHeight = glyphDimensions.height() * gridYSize;
			
			Paint.FontMetrics metrics = paint.getFontMetrics();
			// Android's ascent is negative, so negating it adds the height above the baseline;
			// base is the font size minus descent, rounded up.
			int lineHeight = (int) (-metrics.ascent+metrics.descent+metrics.leading),
				base = (int) Math.ceil(aFontSize-metrics.descent);
			definitionStringBuilder.append(String.format("common lineHeight=%1$d base=%2$d scaleW=%3$d scaleH=%4$d pages=1 packed=0\n", 
				lineHeight, base, textureWidth, textureHeight));
			
			float[] coordinates = new float[charList.length*2];
			
			definitionStringBuilder.append(String.format("chars count=%1$d\n", charList.length));
			
			Rect referenceDimension = new Rect();
			paint.getTextBounds("x", 0, 1, referenceDimension);
			int referenceHeight = referenceDimension.height();
			
			for (int i = 0; i < rectsN; ++i) {
				// Draw positions are baselines. x subtracts the glyph's left bearing so its ink
				// starts at the cell's left edge, and y puts the ink bottom on the cell's bottom
				// edge. Example: cell 12 by 20, gridXSize 5, i=6 with left 1 and bottom 3 gives
				// x=11, y=37.
				coordinates[2*i] = (i % gridXSize) * glyphDimensions.width() - rects[i].left; 
				coordinates[2*i+1] = (i / gridXSize) * glyphDimensions.height() - rects[i].bottom + glyphDimensions.height();
				
				int wi = rects[i].width();
				int hi = rects[i].height();
				int xi = (i % gridXSize) * glyphDimensions.width();
				int yi = (i / gridXSize) * glyphDimensions.height() + glyphDimensions.height() - hi;
				int xoff = rects[i].left;
				int yoff = rects[i].bottom - hi - (int) metrics.ascent / 2 + (int) metrics.descent * 2;
				int adv = (int)charWidths[i];
				definitionStringBuilder.append(String.format("char id=%1$d x=%2$d y=%3$d width=%4$d height=%5$d xoffset=%6$d yoffset=%7$d xadvance=%8$d page=0 chnl=0\n",
					(int) charList[i],
					xi,
					yi,
					wi,
					hi,
					xoff,
					yoff,
					adv
					));
			}
			
			// Every ordered pair is measured, including a char with itself, so n characters cost n
			// squared measurements, and only nonzero amounts are kept. The count comes from this
			// pass because its line must come before the kerning lines.
			Hashtable<Character, Hashtable<Character, Integer> > kernings = new Hashtable<Character, Hashtable<Character,Integer> >();
			int kerningsCount = 0;
			
			for(int i = 0; i<charList.length; ++i){
				Hashtable<Character, Integer> mapping= new Hashtable<Character, Integer>();
				for(int j=0; j<charList.length; ++j){
					int krngs = kerningForChars(charList[i], charList[j], paint);
					if(krngs!=0){
						++kerningsCount;
						mapping.put(charList[j], krngs);
					}
				}
				kernings.put(charList[i], mapping);
			}
			
			definitionStringBuilder.append(String.format("kernings count=%1$d\n", kerningsCount));
			
			for(int i = 0; i<charList.length; ++i){
				Hashtable<Character, Integer> mapping= kernings.get(charList[i]);
				if((mapping!=null)){
					for(int j=0; j<charList.length; ++j){
						Integer krngs = mapping.get(charList[j]);
						if(krngs!=null){
							definitionStringBuilder.append(String.format("kerning first=%1$d second=%2$d amount=%3$d\n", (int) charList[i], (int) charList[j], krngs));
						}
					}
				}
			}
			
			// GENERATING TEXTURE
			Bitmap glyphCanvas = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ALPHA_8);
			Canvas pen = new Canvas(glyphCanvas);
			// Flips the canvas vertically. Layout stays in top-down canvas units, while the
			// bitmap's first row holds the bottom of the grid, which glTexImage2D then takes as
			// the first texture row.
			Matrix textureReverter = new Matrix();
			textureReverter.setScale(1, -1);
			textureReverter.postTranslate(0, textureHeight);
			pen.setMatrix(textureReverter);
			
			// Starts fully transparent and draws in opaque white, so each byte of the ALPHA_8
			// bitmap holds the glyph coverage at that texel.
			glyphCanvas.eraseColor(Color.argb(0, 0, 0, 0));
			paint.setARGB(255, 255, 255, 255);
			for (int i = 0; i < charList.length; ++i) {
				pen.drawText(charList, i, 1, coordinates[2*i], coordinates[2*i+1], paint);
			}
			ByteBuffer buffer = ByteBuffer.allocate(textureWidth*textureHeight);
			glyphCanvas.copyPixelsToBuffer(buffer);
			
			newJob = new FontRendererJob(textureWidth , textureHeight, definitionStringBuilder.toString(), buffer);
			glyphCanvas.recycle();
			
			mRendererJobs.put(nNativeTextureID, newJob);
			manager.saveFont(newJob, desc);
		}
	}
	
	/**
	 * Writes a bitmap as a PNG to a TextRendering folder in external storage. The file name joins
	 * month, day, year, hour, minute and second with no separators, and Calendar.MONTH is
	 * zero-based.
	 */
	void saveBitmapToFile(Bitmap b)
	{
	     File f1 = new File(Environment.getExternalStorageDirectory(), "TextRendering");
	     f1.mkdir();
	     
	     Calendar date = Calendar.getInstance();
	     String filename = String.valueOf(date.get(Calendar.MONTH)) +
	    				   String.valueOf(date.get(Calendar.DAY_OF_MONTH)) +
	    				   String.valueOf(date.get(Calendar.YEAR)) +
	    				   String.valueOf(date.get(Calendar.HOUR_OF_DAY)) +
	    				   String.valueOf(date.get(Calendar.MINUTE)) +
	    				   String.valueOf(date.get(Calendar.SECOND));
	     
	     File f2 = new File(f1, filename + ".png");
	    
	     try
	     {
	    	  FileOutputStream fos = new FileOutputStream(f2);
	    	  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    	  b.compress(Bitmap.CompressFormat.PNG, 100, bytes);
	    	  byte[] bit = bytes.toByteArray();
	    	  fos.write(bit);
	    	  fos.flush();
	    	  fos.close();
	     }
	     catch (Exception e)
	     {
	    	 Log.e("rend", e.getLocalizedMessage());
	    	 e.printStackTrace();
	     }
	  }
	
	/**
	 * Measures the two-char string with device kerning off and then on, and returns the unkerned
	 * width minus the kerned width; the paint's flags are restored afterwards. Example: widths of
	 * 20 unkerned and 18 kerned return 2.
	 */
	int kerningForChars(char lhc, char rhc, Paint painter){
		String test = String.format("%1$s%2$s", Character.toString(lhc), 
				Character.toString(rhc));
		int flags = painter.getFlags();
		painter.setFlags(painter.getFlags()&~Paint.DEV_KERN_TEXT_FLAG);
		Rect r1 = new Rect();
		painter.getTextBounds(test, 0, test.length(), r1);
		painter.setFlags(painter.getFlags()|Paint.DEV_KERN_TEXT_FLAG);
		Rect r2 = new Rect();
		painter.getTextBounds(test, 0, test.length(), r2);
		painter.setFlags(flags);
		
		return r1.width()-r2.width();
	}
	
	public int textureWidth(int nativeTexture)
	{
		// Returns 0 when no job is queued for this id, including after loadTexture has consumed
		// it; textureDefinition returns null in the same case.
		FontRendererJob job = getRendererJobs().get(nativeTexture);
		return (job!=null)?(job.getWidth()):(0);
	}
	
	public int textureHeight(int nativeTexture)
	{
		FontRendererJob job = getRendererJobs().get(nativeTexture);
		return (job!=null)?(job.getHeight()):(0);
	}

	public String textureDefinition(int nativeTexture)
	{
		FontRendererJob job = getRendererJobs().get(nativeTexture);
		return (job!=null)?(job.getDefinitionString()):(null);
	}

	/**
	 * Needs a current GL context on the calling thread. The job is removed before uploading, so
	 * each queued atlas is uploaded once.
	 */
	public void loadTexture(int nativeTexture)
	{
		FontRendererJob job = getRendererJobs().get(nativeTexture);
		if (job!=null)
		{
			getRendererJobs().remove(nativeTexture);
			GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, nativeTexture);
			// Rows are tightly packed single bytes, and the default alignment of 4 would misread
			// rows whose width is not a multiple of 4.
			GLES20.glPixelStorei (GLES20.GL_UNPACK_ALIGNMENT, 1);
			
			 GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_ALPHA, job.getWidth(), job.getHeight(), 0, GLES20.GL_ALPHA, GLES20.GL_UNSIGNED_BYTE, job.getTextureData());
			 
			 GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			 GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			 GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		     GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
	}
}
