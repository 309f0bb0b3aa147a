/*
 * Holds one image location as a root from Plugins.getImagePath() plus a relative directory and
 * file name, and joins them into relative paths, full paths and File objects. initPath or initFile
 * sets dir and name before the getters are used; the parts are concatenated directly, so dir
 * carries its own trailing separator.
 */
package belletec.plugins.m.cordova.picture;

import belletec.plugins.Plugins;

import java.io.File;

public class PictureFileHelper {
	private String root = null ;
	private String dir = null ;
	private String name = null ;

	public PictureFileHelper() {
		root = Plugins.getImagePath();
	}
	
	//返回路径部分
	public String getRoot() { return root ; }
	public String getDir() { return dir ; }
	public String getName() { return name ; }
	public String getRelativePath() {return dir + name ;}
	public String getCompleteDir() { return root + dir ;}
	public String getCompletePath() { 
		return root + dir + name ;
	}
	public String getCompletePath(String relativePath) {
		return  root + relativePath ;
	}
	public File getFile() { return new File( getCompletePath()) ; }
	public long getFileSize() {return getFile().length() ;}
	//清空内部路径
	public void clear() { 
		dir = null ;
		name = null ;
	}
	//设置路径:相对路径 
	public void initPath(String imageDir ,String imageName) {
		// A null, empty or literal "null" directory becomes the empty string, putting the file
		// directly under root; the directory is created if absent.
		dir = ISNULL(imageDir)? "" :imageDir;
		MKDIRS(root + dir) ;
		name = imageName ;
	}
	//由文件拆分出相对路径
	public void initFile(File file)throws Exception {
		String path = file.getAbsolutePath() ;
        // Example: root /data/img/ and file /data/img/a/b.jpg give dir a/ and name b.jpg; with no
        // slash left, index is -1 and dir is empty.
        if(!path.startsWith(root)) throw new Exception("path is wrong !!!") ;
        path = path.substring(root.length()) ;
        int index = path.lastIndexOf("/") ;
        dir = path.substring(0 ,index+1 ) ;
        name = path.substring(index + 1) ;
	}
	private boolean ISNULL(String string) {
		return string == null || string.equals("") || string.equals("null");
	}

	private void MKDIRS(String path) {
		File  dir = new File(path);
		dir.mkdirs() ;
	}
	
}
