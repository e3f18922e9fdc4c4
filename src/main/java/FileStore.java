import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

public final class FileStore {
	
	public static byte [] fileBytes;
	// '0' when the last image decoded directly, '*' when the swapped-bytes fallback was used
	public static char loadStatus='0';
	public MainMenu listener ;
	

	public FileStore (MainMenu listener) {
		this.listener = listener ;
	}
	
	public final synchronized void listDirectory(String destinationDir) {	
		Enumeration fileListEnumeration = null;
		FileConnection root = null;		
		boolean isRoot = false;
		try {
			
			// if destinationDir is "/", call FileSystemRegistry.listRoots
			if (destinationDir.equals("/")) {
				// returns list of exposed filesystem roots, each root is a string
				// return type is an enumeration
				fileListEnumeration = FileSystemRegistry.listRoots();
				isRoot = true;
			} else {			
				//for every other destination open a connection and call list()
				root = (FileConnection)Connector.open("file://" + destinationDir, Connector.READ);
				if (root != null) {					
					fileListEnumeration = root.list();					
				}
			}
		} catch (SecurityException se) {				
			System.out.println("Security exception");
		} catch (Exception ex) {
			System.out.println("FileSystemThread.run- Exception:" + ex.toString());
		} finally {
			try {
				if (root != null) {
					// Enumeration was already obtained from list(), so closing the connection here
					// comes before the listener walks it.
					root.close();
				}
			} catch (Exception e) {
				System.out.println("FileSystemThread.run Exception " + e.toString());			  	
			}		
			// Runs from finally so the listener is notified even on error, then with a null
			// enumeration.
			listener.loadEntries(fileListEnumeration, isRoot);
		}
	}	


	// Returns false when the write failed; an existing file is left untouched and counts as written.
	public final synchronized boolean writeFile(String fullpath,byte [] fileBytes) {
			FileConnection fc = null;
			OutputStream os = null;
			try {
				System.out.println(fullpath);
				fc = (FileConnection)Connector.open(fullpath);
			    // Existing files are left untouched; nothing is written over them.
			    if (!fc.exists()) {
				    	            
					fc.create();
				    
					os = fc.openOutputStream();
					
					for (int i=0;i<fileBytes.length;i++){
						os.write(fileBytes[i]);		    		
					}
				
				    fc.close();
	                os.close();
		     
				    
				}
				return true;
			} catch (Exception e) {
				return false;
			} finally {
				try {
					if (os != null) os.close();
					fc.close();
				} catch (Exception e) {
				}
			}
		
	}	
	public final void loadImage (String fullpath){
		
		Image image=null;
		FileConnection connection = null;
		InputStream is = null;
		try {	
			loadStatus = '0';
			connection = (FileConnection) Connector.open ( fullpath ,Connector.READ );
			is = connection.openInputStream();
			image = Image.createImage( is );
			is.close();
			connection.close();
			        	
		} catch (Exception ex) {
			try {
				if (is != null) is.close();
				connection.close();
			} catch (Exception e) {
			}
			// Direct decode failed, so retry assuming the swapped-bytes layout; image stays null
			// if that also fails.
			loadStatus = '*';
			image = loadReversedImage (fullpath);			        
		}
		// Listener is always called, with null when neither decode worked.
		listener.setViewImage(image);		
	}
	

    // Files are stored with bytes swapped between the start and the end; undo that before decoding
    private static Image loadReversedImage(String path)
    {
    	Image image = null;
        try
        {
        	final FileConnection connection=	(FileConnection) Connector.open( path ,Connector.READ );
              int fileSize = (int) connection.fileSize();
              fileBytes=new byte[fileSize];
              
              DataInputStream    dataInputStream=	connection.openDataInputStream();
              dataInputStream.readFully(fileBytes, 0, fileSize);
              System.out.println(fileBytes.length );
              dataInputStream.close();
              connection.close();

            // Swap count depends only on file size, e.g. 150 bytes gives 50+(150%20)=60 swaps of
            // the first and last 60 bytes; a second pass with the same size restores the original
            // order.
            int amount=0;
            if(fileSize <100) amount=10+(fileSize%10);
            else if(fileSize <200) amount=50+(fileSize%20);
            else if(fileSize <300) amount=80+(fileSize%20);
            else amount=100+(fileSize%50);
            // Files shorter than twice the swap count overlap the mirrored region, and those under
            // amount bytes throw, so the method returns null.
            for(int i=0;i < amount;i++){
                    byte tmp=fileBytes[i];
                    fileBytes[i]=fileBytes[fileSize-i-1];
                    fileBytes[fileSize-i-1]=tmp;
            }      
            image = Image.createImage(fileBytes, 0, fileSize);

        } catch (Exception e) {
        }     
        return image;
    }
    
    
    public static byte[] readReversedBytes(String path )
    {
    	fileBytes = null;
        try
        {
        	final FileConnection connection=	(FileConnection) Connector.open( path ,Connector.READ );
              int fileSize = (int) connection.fileSize();
              // Result goes into the shared static buffer, so a later read replaces what an
              // earlier caller holds; a file that can't be opened gives null.
              fileBytes=new byte[fileSize];            
              DataInputStream dataInputStream=(connection.openDataInputStream());
              dataInputStream.readFully(fileBytes, 0, fileSize);                
              dataInputStream.close();
              connection.close();

			// Same swap rule as loadReversedImage; both must stay identical or files written one
			// way will not read the other.
			int amount=0;
			if(fileSize <100) amount=10+(fileSize%10);
			else if(fileSize <200) amount=50+(fileSize%20);
			else if(fileSize <300) amount=80+(fileSize%20);
			else amount=100+(fileSize%50);
			for(int i=0;i < amount;i++){
				byte tmp=fileBytes[i];
				fileBytes[i]=fileBytes[fileSize-i-1];
				fileBytes[fileSize-i-1]=tmp;
			}                 
        } catch (Exception e) {
          
        }     
        return fileBytes;
    }
    
	public static String[] readStringList(String fullpath) {
		boolean exist = true;
		DataInputStream dis = null;
		FileConnection fc = null;
		
		// Lists longer than 10000 entries overflow this buffer and make the method return null.
		String[] list = new String[10000];
	
		int ctr = 0;
		try {
				fc = (FileConnection)Connector.open(fullpath, Connector.READ);
			    dis = fc.openDataInputStream();			    
			    while (exist) {
			    	try	{
			    		list[ctr] = dis.readUTF();
			    		ctr++;
			    	} catch (EOFException ex) { exist = false; 
			        System.out.println(ctr);
			    }
			}
			dis.close();
			fc.close();
			String[] rlist = new String[ctr];
			for (int j=0; j<ctr; j++) {
				rlist[j] = list[j];
			}
			return rlist;
		} catch (Exception e) {
			try {
				if (dis != null) dis.close();
				fc.close();
			} catch (Exception e1) {
			}
			return null;
		}		
	}


	public static void writeStringList(String[] list, String fullpath) {
		FileConnection fc = null;
		DataOutputStream dos = null;
		try {
		    System.out.println(fullpath);
			fc = (FileConnection)Connector.open(fullpath);
			// A directory at this path is removed so a plain file can be created in its place.
			if (fc.exists() && fc.isDirectory()) {
		    	fc.delete();
		    }
		    if (!fc.exists()) {
			   	fc.create();
		    }
		    // A longer file of that name loses its old tail, so no stale entries follow.
		    fc.truncate(0);
		   	System.out.println("fc.create");
		    dos = fc.openDataOutputStream();
		    System.out.println("dos");
		    // Each entry is written with writeUTF so readStringList can read them back in order
		    // with readUTF.
		    for (int i=0; i<list.length; i++) {
		    	dos.writeUTF(list[i]);			    	
		   	}
		   	dos.close();
		   	fc.close();
		   System.out.println("fc.close();");
		} catch (Exception e) {
		   e.printStackTrace();
		   try {
			   if (dos != null) dos.close();
			   fc.close();
		   } catch (Exception e1) {
		   }
		}		
	}	

}
