/*
 * Comparators that order File lists by modification time, name, size or extension; the name and
 * size ones share getNameDiff. Each casts its Object arguments to File, so the sorted list must
 * hold only File elements.
 */
package com.welbetec.applock;

import java.io.File;
import java.util.Comparator;

public class SortUtils {
	
	/**
	 * Returns the difference of the first differing character within the shorter length, or 0 when
	 * one name is a prefix of the other: "abc" vs "abd" gives 'c'-'d' = -1, "ab" vs "abc" gives 0.
	 * An empty name throws at charAt(0).
	 */
	static long getNameDiff(String name1, String name2) {
		long value = name1.charAt(0) - name2.charAt(0);
	    int i = 1;
	    int len = 0;
	    if (name1.length() > name2.length())
	      len = name2.length();
	    else
	      len = name1.length();
	    while ((value == 0) && (i <= len-1)) {
	      value = name1.charAt(i) - name2.charAt(i);
	      i++;
	    }
	    return value;
	}
	
	static class CompratorByLastModified implements  Comparator<Object> {
		public int compare(Object object1, Object object2) {
		    long result = 0l;		    
		    File file1 = (File) object1;
		    File file2 = (File) object2;
		    result = file1.lastModified() - file2.lastModified();
		    // Newest first: file1 newer gives a positive difference, mapped to -1.
		    return result < 0 ? 1: (result == 0 ? 0 : -1);
	  }
	}
	
	static class CompratorByName implements Comparator<Object> {
		@Override
		public int compare(Object object1, Object object2) {
			int value = 1;
			File file1 = (File) object1;
			File file2 = (File) object2;
			String name1 = file1.getName().toLowerCase();
			String name2 = file2.getName().toLowerCase();
			long d = getNameDiff(name1, name2);
			if (d > 0) {
				value = 1;
			} else if (d == 0) {
				// Same lowercase prefix: the shorter name sorts first; equal lowercase names fall
				// back to case-sensitive compareTo, so "Readme" precedes "readme" since 'R' < 'r'.
				value = name1.length() > name2.length() ? 1 : -1;
				if (name1.length() == name2.length()) {
					value = file1.getName().compareTo(file2.getName());
				}
			} else {
				value = -1;
			}		    
		    return value; 
		}
	}
	
	static class CompratorBySize implements Comparator<Object> {
		@Override
		public int compare(Object object1, Object object2) {
			long result = 0l;
			File file1 = (File) object1;
			File file2 = (File) object2;
			
			// Directories precede files; two directories compare by name as CompratorByName does,
			// two files by length, smallest first.
			if (file1.isDirectory() && file2.isFile()) {
				return -1;
			} else if (file2.isDirectory() && file1.isFile()) {
				return 1;
			}
			
			if (file1.isDirectory() && file2.isDirectory()) {	
				String name1 = file1.getName().toLowerCase();
				String name2 = file2.getName().toLowerCase();
				result = getNameDiff(name1, name2);
				if (result == 0) {
					if (name1.length() == name2.length()) {
						return file1.getName().compareTo(file2.getName());
					}
					return name1.length() > name2.length() ? 1 : -1;
				}		
			} else {
				long size1 = file1.length();
				long size2 = file2.length();
				result = size1 - size2;
			}
			
			// Directories whose names differ reach here with result holding the character
			// difference.
			return result > 0 ? 1 : (result == 0 ? 0 : -1);
		}
	}
	
	static class CompratorByType implements Comparator<Object> {
		@Override
		public int compare(Object object1, Object object2) {
			long value = 0;
			File file1 = (File) object1;
			File file2 = (File) object2;
			// Directories map to " " and extensionless files to "!"; since ' ' < '!' < letters,
			// directories come first, then files without an extension.
			String name1 = getExtenName(file1.getName(), file1.isFile());
			String name2 = getExtenName(file2.getName(), file2.isFile());
			value = name1.charAt(0) - name2.charAt(0);			
			int i = 1;
			int len = 0;
			if (name1.length() > name2.length()) {
				len = name2.length();			
			} else {
				len = name1.length();
			}
			while ((value == 0) && (i <= len-1)) {
	            value = name1.charAt(i) - name2.charAt(i);
	            i++;
	        }		    		
			// Extensions sharing a prefix compare equal, so "doc" and "docx" give 0.
			return value > 0 ? 1 : (value == 0 ? 0 : -1);
		}
		
		public String getExtenName(String uri, boolean isFileExten) {
			if(uri == null)
				return null;
			String str = " ";
			int offsetIndex = uri.lastIndexOf(".");
			// A dot at index 0 or at the end counts as no extension: ".bashrc" and "a." both give
			// "!", while "a.TXT" gives "txt".
			if(offsetIndex > 0 && offsetIndex < uri.length() - 1) {			
				if (isFileExten) {
					str = uri.substring(offsetIndex+1);
					str = str.toLowerCase();
				}
			} else if (isFileExten) {
				str = "!";
			}
			return str;
		}
	}
}
