package io.github.bravizo.signboard;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Wraps one YAML file in the plugin data folder, or in a subfolder of it, with the same-named file
 * in the jar as its default.
 */
public class FileAccessor {
	public final SignBoard plugin;
	private String fileName;
	private String fileNameResource;
	private File thisFile;
	private FileConfiguration fileConfiguration;
	private File dataFolder;
	private File fileFolder;
	private String subFolderName = null;
	private String localeFolderName = "Locale";
	private String localeFilePrefix = "sblocale_";
	private Long lastLoaded = 0L;

    /**
	 * Class constructor
	 * @param plugin, plugin object
	 * @param fileName, file to load
	 */
	public FileAccessor(SignBoard plugin, String fileName) {
		this(plugin, null, fileName);
	}

	/**
	 * Class constructor
	 * @param plugin, object
	 * @param subFolder, name of subfolder within plugin
	 * @param fileName, name of file in subfolder
	 */
	public FileAccessor(SignBoard plugin, String subFolder, String fileName) {
		// Checks
		if (plugin == null) throw new IllegalArgumentException("plugin cannot be null");
		// Set fields
		this.plugin = plugin;
		this.fileName = fileName;
		this.dataFolder = plugin.getDataFolder();
		if (subFolder == null) {
			this.fileNameResource = fileName;
			this.fileFolder = this.dataFolder;
		} else {
			// The resource path always uses "/", since jar entries use forward slashes whatever
			// the OS separator.
			this.fileNameResource = subFolder + "/" + fileName;
			this.fileFolder = new File(this.dataFolder, subFolder);
			this.subFolderName = subFolder;
		}
		if (this.dataFolder == null) throw new IllegalStateException("cannot find plugin folder");
		this.thisFile = new File(this.fileFolder, fileName);
		// set default values from plugin resources
		this.saveDefaultConfig();
	}

	/**
	 * Gets FileConfiguration
	 * @return null if the file could not be loaded
	 */
	public FileConfiguration getConfig() {
		// May still return null if the first load fails.
		if (this.fileConfiguration == null) reloadConfig();
		return this.fileConfiguration;
	}

	/**
	 * Reloads plugin FileConfiguration from disk, at most once per second
	 * @return true if load success
	 */
	public boolean reloadConfig() {
        Boolean rc = true;
		// Calls within a second of the last attempt do nothing and return true, even if that
		// attempt failed.
		if (this.lastLoaded < System.currentTimeMillis() - 1000){
			this.lastLoaded = System.currentTimeMillis();
			// Load the yaml file
			YamlConfiguration yconfig = new YamlConfiguration();
			try {
				yconfig.load(this.thisFile);
				this.fileConfiguration = yconfig;
                // The copy in "LastOKFiles" is refreshed only after the file has parsed, so it
                // always holds the last file that loaded.
                this.backup("LastOKFiles");
				// Looks for defaults in the jar
				InputStream defConfigStream = this.plugin.getResource(this.fileNameResource);
				if (defConfigStream != null) {
					YamlConfiguration defConfig = new YamlConfiguration();
					try {
						defConfig.load(new InputStreamReader(defConfigStream, "UTF-8"));
						this.fileConfiguration.setDefaults(defConfig);
					} catch (Exception e) {
						// defaults are optional
					}
				}
			} catch (Exception e) {
				this.plugin.getLogger().log(Level.SEVERE, "Could not read file " + this.thisFile.getPath());
                rc = false;
			}
		}
		return rc;
	}

	/**
	 * Saves FileConfiguration to disk
	 * @return true if save success
	 */
	public boolean saveConfig() {
		return saveConfig(false);
    }

	/**
	 * Saves the plugin FileConfiguration to disk and controls whether saved file will be
	 * rewritten as flat "key: value" lines in alphabetical order.
	 * @param ordered,  order of configuration lines
	 * @return true if save was successful
	 */
	public boolean saveConfig(boolean ordered) {
		boolean rc = true;
		if(this.fileConfiguration != null && this.thisFile != null) {
			try {
				// Standard yaml file
				this.getConfig().save(this.thisFile);
				if (ordered){
					// Ensure alphabetical order
					Map<String,Object> map = new TreeMap<String,Object>();
					// getKeys(true) lists both parent sections and leaves, so section keys are
					// written too, with their map value as text.
					for (String key : this.getConfig().getKeys(true))  {
				    	map.put(key, this.getConfig().get(key));
				    }  
				    // Write one "key: value" line per key
					File fout = new File(this.fileFolder, this.fileName);
	    			FileWriter fstream = new FileWriter(fout);
	    			BufferedWriter outStream = new BufferedWriter(fstream);
				    for (Map.Entry<String, Object> entry : map.entrySet())  {
				    	outStream.write(entry.getKey()+": " + entry.getValue());
				    	outStream.newLine();
				    }
	    			outStream.close();
				}
			} catch (IOException ex) {
				this.plugin.getLogger()
					.log(Level.SEVERE, "Could not save config to " + this.thisFile.getPath(), ex);
				rc = false;
			}
		}
		return rc;
    }

	/**
	 * Gets a YAML file from the jar with the same filename
	 * @return null if no same-named file
	 */
	public FileConfiguration getResource() {
		FileConfiguration resource = null;
		InputStream resourceStream = this.plugin.getResource(this.fileNameResource);
		if (resourceStream != null)	resource = YamlConfiguration.loadConfiguration(new InputStreamReader(resourceStream));
		return resource;
	}

	/**
	 * Copies default file from jar, if an actual file doesn't exist in the plugin folder
	 */
	public void saveDefaultConfig() {
		if (!this.thisFile.exists()) {
			this.plugin.saveResource(this.fileNameResource, false);
		}
	}
	
	/**
	 * Copies default file from jar into plugin folder
	 */
	public void resetDefaultConfig() {
		this.plugin.saveResource(this.fileNameResource, true);
	}

	/**
	 * Get list of Locale files
	 * @return List of filenames
	 */
	public List<String> getLocaleFileNames() {
		List<String> locFNamesList = new ArrayList<String>();
		// get file names from directory
		File folder = new File(this.dataFolder,this.localeFolderName);
		String[] dirlist = folder.list();
		int prefixLen = this.localeFilePrefix.length();
		// list() returns null if the Locale folder is missing, and the loop then throws.
		for (String fname : dirlist) {
            // A name must be longer than the prefix plus ".yml". For example, "sblocale_en.yml"
            // has 15 characters against 13 needed and gives the code "en".
            if (fname.length() > prefixLen + 4 && fname.substring(0,prefixLen).equals(this.localeFilePrefix)
                    && fname.substring(fname.lastIndexOf(".")).equals(".yml")) {
				locFNamesList.add(fname);
			}
		}
		return locFNamesList;
	}

	/**
	 * Get list of Locale file names
	 * @return List of locale codes
	 */
	public List<String> getLocaleCodesFromFNames() {
		List<String> locNamesList = new ArrayList<String>();
		List<String> locFileNamesList = this.getLocaleFileNames();
		if(locFileNamesList.size() > 0) {
			int prefixLen = this.localeFilePrefix.length();
			for(String fileName: locFileNamesList) {
				locNamesList.add(fileName.substring(prefixLen, fileName.lastIndexOf(".")));
			}
		}
		return  locNamesList;
	}

	/**
	 * Gets map of locale codes to their language descriptions
	 * @return map of locale code to description
	 */
	public HashMap<String,String> getLocaleNamesFromFiles() {
		HashMap<String,String> locNamesHashMap = new HashMap<String,String>();
		List<String> locFileNamesList = this.getLocaleFileNames();
		int prefixLen = this.localeFilePrefix.length();
		for(String fName: locFileNamesList) {
			// Reads from this file's folder, not from the Locale folder the names were listed
			// from, so the two must be the same folder.
			File locFile = new File(this.fileFolder.getPath(), fName);
			FileConfiguration locFileConfig = YamlConfiguration.loadConfiguration(locFile);
			String desc = locFileConfig.getString("language_desc");
			String code = fName.substring(prefixLen, fName.lastIndexOf("."));
			// Files without a "language_desc" key are left out of the map.
			if(desc != null && code != null) {
				locNamesHashMap.put(code, desc);
			}
		}
		return  locNamesHashMap;
	}
	
	/**
	 * Saves the current default resource next to the file as a ".new" file, keeping the original file
	 */
	public void copyToNew() {
		// Renames file to .old, writes the jar copy and moves it to .new, then restores .old. The
		// user's file ends up unchanged next to the new default.
		Boolean fail = false;
		// Copy original file
		try{
			File from = new File(this.fileFolder, this.fileName);
			File to = new File(this.fileFolder, this.fileName + ".old");
			com.google.common.io.Files.copy(from, to);
			from.delete();
		} catch (IOException e){
			this.plugin.getLogger().warning(plugin.getName() + " could not copy " + this.fileName + " to " + this.fileName + ".old");
			fail = true;		}
		// Replace original (default) resource as new file 
		if (!fail){
			// A failure writing .new is not recorded in fail, so the last step still puts .old
			// back under the original name.
			plugin.saveResource(this.fileNameResource,true);
			try{
				File from = new File(this.fileFolder, this.fileName);
				File to = new File(this.fileFolder, this.fileName + ".new");
				com.google.common.io.Files.copy(from, to);
				from.delete();
			} catch (IOException e){
				this.plugin.getLogger().warning(plugin.getName() + " could not save new file: " + this.fileName + ".new");	
			}
		}
		// Restore the original file under its own name
		if(!fail)	try{
			File from = new File(fileFolder, this.fileName + ".old");
			File to = new File(this.fileFolder, this.fileName);
			com.google.common.io.Files.copy(from, to);
			from.delete();
		} catch (IOException e){
			this.plugin.getLogger().warning(plugin.getName() + " could not rename old file back to original: " + this.fileName);
		}
	}

	/**
	 * Copies the file on disk to a new file in the same folder
	 * @param newYAMLFileName, name of the new file
	 */
	public void copyToYAML(String newYAMLFileName) {
		// The names are compared without regard to case, since on a case-insensitive disk two such
		// names are the same file.
		if (newYAMLFileName.toLowerCase().equals(this.fileName.toLowerCase())) {
			this.plugin.getLogger().warning(plugin.getName() + " For file copy, the filenames must be different: " + newYAMLFileName);
		} else {
			try {
				// get File reference
				File to = new File(this.fileFolder, newYAMLFileName);
				// Copy the file to path
				com.google.common.io.Files.copy(this.thisFile, to);
			} catch (IOException e) {
				this.plugin.getLogger().warning(plugin.getName() + " failed to copy " + this.fileName);
			}
			reloadConfig();
		}
	}
	
	/**
	 * Replaces the actual file associated with the FileConfiguration with another, and reloads it
	 * @param YAMLFileName, string of YAML file name
	 * @return true if success
	 */
	public boolean replaceWithYAML(String YAMLFileName) {
		return replaceWithYAML(YAMLFileName, true);
	}

	/**
	 * Replaces the actual file associated with the FileConfiguration with another
	 * @param YAMLFileName, string of YAML file name
	 * @param reload, whether to reload the configuration afterwards
	 * @return true if success
	 */
	public boolean replaceWithYAML(String YAMLFileName, boolean reload) {
		boolean rc = true;
		if (YAMLFileName.toLowerCase().equals(this.fileName.toLowerCase())) {
			this.plugin.getLogger().warning(plugin.getName() + " For file replace, the filenames must be different: " + YAMLFileName);
		} else {
			try {
				// Replace the file with this one
				File from = new File(this.fileFolder, YAMLFileName);
				com.google.common.io.Files.copy(from, this.thisFile);
				// The source is deleted after copying, so this works as a move onto the tracked
				// file.
				from.delete();
			} catch (IOException e) {
				this.plugin.getLogger().warning(plugin.getName() + " failed to replace " + this.fileName);
				rc = false;
			}        		
			this.lastLoaded = 0L;	// the file has changed, so the next reload must not be skipped
			if (reload) reloadConfig();
		}
		return rc;
    }

	/**
	 * Backup the actual file associated with this class into the plugin folder
	 */
	public void backup() {
		backup(null);	// pass null parameter, so no directory is created
	}
	
	/**
	 * Backup the actual file associated with this class
	 * @param bakFolder, name of the directory to save in, if specified
	 */
	public void backup(String bakFolder) {
		//------ backup the file
		File folder = this.dataFolder;
		if(bakFolder != null) {  // if subfolder name was provided
			// The subfolder is kept inside the backup folder, so files with the same name from
			// different subfolders do not overwrite each other.
			if(this.subFolderName != null) bakFolder = bakFolder + File.separator + this.subFolderName;
			// mkdirs creates every missing level of a nested backup path.
			new File(this.dataFolder, bakFolder).mkdirs();		// create it
			folder = new File(this.dataFolder, bakFolder);
		}
		try	{
			File from = new File(this.fileFolder, this.fileName);
			File to = new File(folder, this.fileName);
			com.google.common.io.Files.copy(from, to);
		} catch (IOException e) {
			this.plugin.getLogger().warning(plugin.getName() + " could not back up to " + this.fileName);
		}
	}


	/**
	 * Save file, keeping all comments in place, but merge values from config file, and add default values if any is missing
	 */
	public void saveMergeValues() {
		// Builds the output from the jar file line by line, so its comments and order are kept,
		// with values taken from the live config where set.
		int errno = 0;
		try {
			// read lines from the jar resource
			InputStream rscConfigStream = this.plugin.getResource(this.fileNameResource);
			BufferedReader rscStream = new BufferedReader(new InputStreamReader(rscConfigStream, StandardCharsets.UTF_8));

			// Open output buffer for writing line-by-line
			File fout = new File(this.fileFolder, this.fileName + ".temp");
			FileOutputStream fos = new FileOutputStream(fout);
			OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
			BufferedWriter outStream = new BufferedWriter(osw);
    		if(rscStream != null) 				try		{
				List<String> outlines = new ArrayList<String>();
    			List<String> rsclines = new ArrayList<String>();
    			String ln = null;
    			// read in resource file
				while((ln = rscStream.readLine()) != null) rsclines.add(ln);
				rscStream.close();

				// Parent keys by indentation, so a nested key is looked up by its full path
				TreeMap<Integer,String> parents = new TreeMap<Integer,String>();
				for (int i = 0; i < rsclines.size(); i++) {
					String[] parsed = getKeyValue(rsclines.get(i));
    				String key = parsed[0];
    				String line = parsed[2];
					if(!key.equals("")) {
						parents.tailMap(key.indexOf(key.trim()), true).clear();	// drop keys at this level or deeper
						parents.put(key.indexOf(key.trim()), key.trim());
					}
					String path = String.join(".", parents.values());
    				if(key.equals("")){    // line is a comment or blank
						outlines.add(line);
					} else if(line.trim().length() <= line.trim().indexOf(":") + 1 ){      // key without value, followed by a list
    					outlines.add(key + ":");

						int j;
						j_loop:
						for (j=i+1; j < rsclines.size(); j++){
							parsed = getKeyValue(rsclines.get(j));
							// The scan stops at the first line that is not a "- " item; j then
							// marks the end of the jar list.
							if(!parsed[0].equals("")) break j_loop;	// a line with a key ends the list
							Boolean testValue = rsclines.get(j).trim().startsWith("- ");
							if( !testValue  ) break j_loop;
						}
						int cnt = getConfig().getStringList(path).size();   // if is in the config file
						int k;
						for (k=0; k < cnt; k++){
							outlines.add(key.substring(0, key.indexOf(key.trim())) + "- " + getConfig().getStringList(path).get(k));
						}
						int l=0;
						// Jar items are added only where the config holds no list, so items the user removed stay out
						if(!getConfig().isList(path)) for (l = i+1 + k; l < j; l++) {
							outlines.add(rsclines.get(l));
						}
						// Goes on after the list, since the outer loop increments i to j.
						i = j-1;
    				} else {         //  key with a value
						String activeValue = getConfig().getString(path);
    					if (activeValue !=null) {
							// The value goes back through getKeyValue so quoting and escaping
							// match the rest of the file.
							parsed = getKeyValue(key+ ": \"" + activeValue + "\"");   // insert in quotes if necessary
							line = parsed[2];
						}
   						outlines.add(line);
    				}
		    	}
				for(String line: outlines){
    				outStream.write(line);
    				outStream.newLine();
    			}
    			outStream.close();

			} catch (IOException e) {errno = 1;}
			// replace the file with the temp file, without reloading it, unless reading or writing failed
			if(errno == 0) this.replaceWithYAML(this.fileName + ".temp", false);			
		} catch (FileNotFoundException e)	{errno = 1;	}
		if(errno >0) 		this.plugin.getLogger().warning(plugin.getName() + " - Error " + errno + " while save-merging file " + this.fileName);
    }

	/**
	 * Check file for Byte Order Mark, and rewrite each line with cleaned syntax
	 */
	public void checkSyntax() {
		List<String> outLines = new ArrayList<String>();
		try	{
			InputStream inStr = new FileInputStream(this.thisFile.getPath());
			BufferedReader inStream = new BufferedReader(new InputStreamReader(inStr, StandardCharsets.UTF_8)); 
			// Open output buffer for writing line-by-line
			File fout = new File(this.thisFile.getPath() + ".temp");
			FileOutputStream fos = new FileOutputStream(fout);
			OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
			BufferedWriter outStream = new BufferedWriter(osw); 
			
			String ln = null;
	        while ((ln = inStream.readLine()) != null) {
	        	// strip a leading Byte Order Mark
        		ln = (ln.length() > 0 && ln.charAt(0) == '\ufeff') ? ln.substring(1) : ln;
				outLines.add(ln);
	        }
	        inStream.close();

			for (int i = 0; i < outLines.size(); i++) {
				String[] parsed = getKeyValue(outLines.get(i));	//  key, value, line
				String outline = parsed[2];
				outStream.write(outline);
				// No newline is written after the last line, so the line count of the file is
				// kept.
				if(i < outLines.size()-1) outStream.newLine();
    		}
			outStream.close();
			// replace the file with the temp file, without reloading it
			this.replaceWithYAML(fout.getName(), false);
	    } catch (Exception e) {
	    	this.plugin.getLogger().warning(ChatColor.RED + plugin.getName() + " checkSyntax error for " + this.fileName);
    	}
	}

	/**
	 * Get key-value pairs line for line
	 * @param line, line from file
	 * @return key, value & syntax-cleaned line
	 */
	public String[] getKeyValue(String line) {
		// Returns {key, value, rebuilt line}. Comments and list items have an empty key, and
		// comment lines come back unchanged.
		String key = "";
		String value = "";
		String newline = "";
		String rawdata;
		if(line.trim().startsWith("#")) {
			newline = line;
		} else {
			if(line.trim().startsWith("- ")) {		// value-only list item beginning with "- "
		    	rawdata= line.substring(line.indexOf("-")+ 1).trim();
				value = line.substring(0,line.indexOf("-")) + " " + cleanTicks(rawdata);
			} else {
				if (line.contains(":")) {
					// The key is the text before the first colon, indentation kept; the value is
					// the rest of the line.
					key = line.split(":")[0];
			    	if(line.length() > line.indexOf(":")+1) {
						value = yamlInQuotes(line.substring(line.indexOf(":")+1).trim());
					}
				} else {
					if (line.length() > 0){
						int countnonblanks = line.replaceAll("^\\s+","").length();
						if(countnonblanks == 0){
							value = "" ;		// blank line
						} else {
							int firstnonblank = line.length() - countnonblanks;
							value = line.substring(0,firstnonblank) + yamlInQuotes(line.substring(firstnonblank).trim());
						}
					} else {
						value = line;
					}
				}
			}
			// These are compared by reference. They hold only because unset fields still point to
			// the "" literal they started as.
			if(key != "") 	newline = key + ": ";
			if(value != "")  newline += value;
		}
		String[] parsed = new String[]{key, value, newline};
		return  parsed;
	}

	/**
	 * Replace last instance of a string
	 * @param   text
	 * @param   regex
	 * @param   replacement
	 * @return  text with the last match replaced
	 */
	public static String replaceLast(String text, String regex, String replacement) {
		// The greedy "(.*)" takes as much text as it can, so only the last match of regex is
		// replaced; "(?s)" lets it run across newlines.
		return text.replaceFirst("(?s)(.*)" + regex, "$1" + replacement);
	}

	/**
	 * Puts the cleaned string in double quotes if it contains special characters or the file is a locale file
	 * @param   text
	 */
	public String yamlInQuotes(String text) {
		text = cleanTicks(text);
		// Locale files are always quoted; other values only when they contain one of these
		// characters.
		Pattern regex = Pattern.compile("[-!@#$%&*()'+,:;<=>?\\[\\]_`{|}]");
		if (this.fileName.contains(this.localeFilePrefix) || regex.matcher(text).find()) {
			text = '\"' + text + '\"';
		}
		return text;
	}
	
	/**
	 * Cleans leading and trailing quotes from input text, offset by blanks, so that it can be put into quotes
	 * @param   text
	 */
	public static String cleanTicks(String text) {
		String newtext = text;
		// Removes one outer quote at each end. For example, 'abc' becomes abc before it is
		// escaped.
		if(text.trim().startsWith("\"") || text.trim().startsWith("'")) newtext = newtext.substring(1);
		if(text.trim().endsWith("\"") || text.trim().endsWith("'")) newtext = newtext.substring(0, newtext.length()-1);
	    // now escape strings
		newtext = newtext.replace("\\\"", "\"");
		// Doubled backslashes are hidden behind a marker so the step below doubles only single
		// backslashes. For example, a\b becomes a\\b and a\\b is left as it was.
		newtext = newtext.replace("\\\\","##~##");
		newtext = newtext.replace("\\","\\\\");
		newtext = newtext.replace("##~##","\\\\");
		newtext = newtext.replace("\"", "\\\"");
		// replace duplicate quotes with single
		newtext = newtext.replace("''","'");
		return newtext;
	}
}
