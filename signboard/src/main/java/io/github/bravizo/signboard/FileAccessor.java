package io.github.bravizo.signboard;

import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class FileAccessor {

    // A reference to the plugin so we can intereact with the plugin and server
    public final SignBoard plugin;

    private String fileName;
    private File myFile;
    private FileConfiguration fileConfiguration;
    private File dataFolder;

    /**
     * This is the constructor method that is invoked when you
     * instantiate an instance of FileAccessor.
     *
     * @param plugin the plugin instance that this is bound to
     * @param fileName the name of the associated file
     */
    public FileAccessor(SignBoard plugin,
                        String fileName) {

        if (plugin == null) {

            // We would not be be able to do anything without a reference to the
            // plugin so we'll throw an exception instead of properly handling
            // this because lets face it, it should never happen
            throw new IllegalArgumentException("plugin cannot be null");

        }

        // Copy over the values from the arguments to the local field members
        this.plugin = plugin;
        // The same name serves as the path inside the data folder and as the resource path inside
        // the jar.
        this.fileName = fileName;

        // Get a reference to the plugin's data folder
        dataFolder = plugin.getDataFolder();

        if (dataFolder == null) {

            // Same situation as before, this should never happen
            throw new IllegalStateException();

        }

        // Create a File instance that points to where our file is,
        // doesn't mean that it exists yet, though.
        myFile = new File(dataFolder, fileName);

    } // public FileAccessor(SignBoard plugin, String fileName)

    /**
     * This method returns the configuration file from it's
     * FileConfiguration instance. The reload method ensures that
     * the configuration exists and is loaded with all the configuration
     * elements encoded in the file. If you encounter null pointer
     * errors when fetching elements from the returned configuration
     * your file is not configured properly! Open it with a text
     * editor, most likely the syntax is wrong.
     *
     *
     * @return The FileConfiguration instance that allows you to fetch things
     * from the configuration
     */
    public FileConfiguration getConfig() {

        // The configuration is loaded lazily on first access. Later calls return the same instance
        // until reloadConfig replaces it.
        if (fileConfiguration == null) {

            // If we do not have a configuration for this file (for example
            // the plugin just started and getConfig is called before anything
            // else) we'll call the reloadConfig method that will take care of
            // creating an instance of the configuration
            this.reloadConfig();

        }

        // We are sure that the configuration exists here, so let's return it
        return fileConfiguration;

    } // public FileConfiguration getConfig()

    /**
     * The reloadConfig method makes sure that your configuration is
     * created from the configuration file and that the configuration
     * elements are all accessible. It does not write it to your drive
     * but rather reads from the already existing file and generates
     * a configuration. You still have the job to get elements from your
     * configuration but this is a good preparation. You can also use
     * this method to reload the information in the configuration from
     * the file.
     */
    public void reloadConfig() {

        // Create the fileConfiguration instance and ask the file
        // where all the information is.
        fileConfiguration = YamlConfiguration.loadConfiguration(myFile);

        // This code opens a resource instance to the default configuration
        // file located inside the jar. This does not find it on the drive!
        // The defaults read from the jar are given to the configuration below.
        InputStream defConfigStream = plugin.getResource(fileName);

        // Without a matching jar resource no defaults are set, so missing keys fall back to the
        // getters' own defaults.
        if (defConfigStream != null) {

            // Pull the default configuration from the data inside of the jar
            // file so that we can get default values
            YamlConfiguration defConfig
                    = YamlConfiguration.loadConfiguration(
                            new InputStreamReader(defConfigStream));

            // Pass that configuration as reference so it will look up elements
            // there should it not find them in the primary configuration
            fileConfiguration.setDefaults(defConfig);

        } // if (defConfigStream != null) {

    } // public void reloadConfig()

    /**
     * The saveConfig method writes your configuration to the file.
     * You should call this if you want to persistently store any values
     * that you changed. It will override the file you have in your file
     * manager and therefore loose any comments you had in it. You first
     * have to make changes to the configuration using getConfig().set("a", "b")
     * before you can save them into the file with this method. If you
     * messed up your configuration from the file feel bad and reload
     * the file from the jar resource.
     */
    public void saveConfig() {

        // Only save if we actually have a configuration in the first place
        if (fileConfiguration != null && myFile != null) {

            // Values present only in the jar defaults are not written to the file.
            try {

                // Get the configuration and ask it to write to the file
                this.getConfig().save(myFile);

            } // try
            catch (IOException ex) {

                // If we get IO trouble right here, log SEVERE failure to
                // save the configuration
                plugin.getLogger().log(
                        Level.SEVERE, "Could not save config to " + myFile, ex);

            } // catch (IOException ex) {

        } // if (fileConfiguration != null && myFile != null) {

    } // public void saveConfig()

    /**
     * This method fetches a default file from the configuration in
     * your jar and saves it to disk so that you can plugin your default
     * configuration into the directory instead of creating it on.
     * Nothing is written if the file already exists on disk.
     */
    public void saveDefaultConfig() {

        // Checking first keeps an edited file on disk untouched. saveResource with replace false
        // would also skip it, but it logs a warning when the file exists.
        if (!myFile.exists()) {

            // Now copy the file from the jar without replacing an existing file
            plugin.saveResource(fileName, false);

        } // if (!myFile.exists()) {

    } // public void saveDefaultConfig()

    /**
     * Leaves the file on disk in place and writes the jar's default beside it as fileName.new. The
     * original is moved aside to .old first because saveResource writes to the same path. If that
     * first move fails, nothing else runs.
     */
    public void copyToNew() {

        // Attempts to copy the current file to a new file with a ".old" extension
        // If the copy is successful, then proceed; otherwise log a warning and skip
        // the following blocks
        Boolean fail = false;
        try {
            File from = new File(dataFolder, fileName);
            File to = new File(dataFolder, fileName + ".old");
            Files.copy(from, to);
            // Copy followed by delete acts as a move, so the original path is empty before the jar
            // copy is written.
            from.delete();
        }
        catch (IOException e) {
            plugin.getLogger().warning(plugin.getName() + " could not copy " + fileName + " to " + fileName + ".old");
            fail = true;
        }

        // If the above copy is successful, attempt to create a new default file; here, it
        // is called a ".new" file
        // If the copy fails, only a warning is logged
        if (!fail) {
            // With replace set, the jar copy is written even if the original could not be deleted.
            plugin.saveResource(fileName, true);
            try {
                File from = new File(dataFolder, fileName);
                File to = new File(dataFolder, fileName + ".new");
                Files.copy(from, to);
                from.delete();
            }
            catch (IOException e) {
                plugin.getLogger().warning(plugin.getName() + " could not save new file: " + fileName + ".new");
            }
        }

        // If the above is successful, attempt to copy the ".old" file back to the original
        // file
        // If the copy is unsuccessful, then log a warning
        if (!fail) {
            // A failure while moving the default to .new does not stop this step, so the original
            // is put back in either case.
            try {
                File from = new File(dataFolder, fileName + ".old");
                File to = new File(dataFolder, fileName);
                Files.copy(from, to);
                from.delete();
            }
            catch (IOException e) {
                plugin.getLogger().warning(plugin.getName() + " could not rename old file back to original: " + fileName);
            }
        }

    } // public void copyToNew()

    public void backup() {
        backup(null);
    }

    /**
     * Copies the file into the given subfolder of the data folder under the same name, overwriting
     * any earlier backup there.
     */
    public void backup(String subFolder) {

        File folder = dataFolder;

        if ( subFolder != null) {
            // mkdir creates only the last folder level, and an existing folder is left as it is.
            new File(dataFolder, subFolder).mkdir();
            folder = new File(dataFolder, subFolder);
        }

        try {
            File from = new File(dataFolder, fileName);
            File to = new File(folder, fileName);
            Files.copy(from, to);
        }
        catch (IOException e) {
            plugin.getLogger().warning(plugin.getName() + " could not back up to " + fileName);
        }

    } // public void backup(String subFolder)

    // Save new Config and restore, or "merge", comments from the original resource in the jar
    public void saveMergeComments() {

        String headerSeparator = "#-----";

        // The jar copy of the file is the only source of comments. When the plugin has no such
        // resource, nothing is saved at all, not even the plain configuration.
        InputStream defConfigStream = plugin.getResource(fileName);

        if (defConfigStream != null) {

            // Read in the original file into an array of lines
            BufferedReader defStream
                            = new BufferedReader(
                                    new InputStreamReader(defConfigStream));

            List<String> lines = new ArrayList<String>();
            String line = null;
            try {
                while ((line = defStream.readLine()) != null)
                    lines.add( line );
            }
            catch( IOException e ) {}

            // Reverse the order of the array so the comments above a key
            // follow the key when scanning
            Collections.reverse( lines );

            // Parse the lines array and break out comments associated with
            // keys into a map; each comment block is reversed as well
            HashMap<String, List<String>> keyComments = new HashMap<String, List<String>>();

            // Keys come from the loaded configuration, nested paths included. The separator is
            // scanned like a key, and its block is collected only when a line starts with the
            // separator followed by a colon.
            Set<String> keys = this.getConfig().getKeys( true );
            keys.add( headerSeparator );

            for (String key:keys ) {

                // Nested keys stand in the file under their last part only
                String keycolon = key.substring(key.lastIndexOf('.') + 1) + ":";

                List<String> keyBlock = new ArrayList<String>();
                Boolean storekeyBlock = false;

                // For example, the jar lines "# about foo" and "foo: 1" reverse to "foo: 1" and "#
                // about foo". Matching "foo:" opens a block, the comment line joins it, and the
                // next non-comment line closes it. The block is then reversed back and stored
                // under "foo".
                for (String ln:lines) {

                    // A matching key line opens a block even while one is already open. Any
                    // separator line ends the scan for this key, so keys and comments above the
                    // last separator in the jar file are never reached.
                    if ( ln.trim().startsWith( keycolon ) ) {
                        storekeyBlock = true;
                        continue;
                    }
                    else if ( ln.trim().startsWith( headerSeparator ) )
                        break;
                    else if ( storekeyBlock &&
                                    ( ln.trim().startsWith("#") ||
                                      ln.trim().isEmpty() ) ) {
                        // Blank lines count as part of the block, so spacing above a key survives
                        // into the output.
                        keyBlock.add( ln );
                    }
                    else {
                        storekeyBlock = false;
                    }
                }

                // Keys with no comment or blank line directly above them get no entry.
                if ( !keyBlock.isEmpty() ) {
                    Collections.reverse( keyBlock );
                    keyComments.put(key, keyBlock );
                }

            }

            // Save the config to the file (without comments)
            this.saveConfig();

            try {

                // The freshly saved file is read back, the merged result goes to a .temp file, and
                // that file is copied over the original afterwards.
                FileInputStream fin = new FileInputStream( new File(dataFolder, fileName) );
                BufferedReader inStream = new BufferedReader(new InputStreamReader(fin));

                File fout = new File(dataFolder, fileName + ".temp");
                BufferedWriter outStream = new BufferedWriter( new FileWriter( fout ) );

                line = null;
                while ((line = inStream.readLine()) != null) {

                    // Blank lines in the saved file are dropped. Only blank lines carried inside a
                    // comment block reach the output.
                    if ( !line.trim().isEmpty() ) {

                        // Nested keys are written indented, so the trimmed line is compared. The
                        // first key whose "key:" prefix matches supplies the comments, and the
                        // line itself follows them.
                        for (String key : keyComments.keySet()) {

                            if ( line.trim().startsWith(key.substring(key.lastIndexOf('.') + 1) + ":") ) {
                                for (String ln: keyComments.get( key )) {
                                    outStream.write( ln );
                                    outStream.newLine();
                                }
                                break;
                            }
                        }

                        outStream.write( line );
                        outStream.newLine();

                    }

                }

                try {

                    if( defStream != null )
                    	defStream.close();
                    if( inStream != null )
                        inStream.close();
                    if( outStream != null )
                        outStream.close();

                }
                catch( IOException ex ){
                    plugin.getLogger().log(Level.SEVERE, null, ex);
                    return;
                }

            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // The temp file replaces the original by copy then delete, the same move pattern used
            // in copyToNew; after an error above the saved file, without comments, is kept.
            try {
                File from = new File(dataFolder, fileName + ".temp");
                File to = new File(dataFolder, fileName);
                Files.copy(from, to);
                from.delete();
            }
            catch (IOException e) {
                plugin.getLogger().warning(plugin.getName() + " could not copy over " + fileName);
            }

        }

    } // public void saveMergeComments()

}
