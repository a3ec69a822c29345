/*
 * Keeps a YAML file that maps each column name to a PAPI placeholder expression plus display names
 * per language, and creates it with seven preset fields when it is absent. loadOrCreate loads the
 * file into the shared configuration, rewrites older flat layouts into the sectioned form,
 * restores the reserved name placeholder and adds missing presets, then returns the
 * column-to-expression map. put edits one field, and getDisplayName reads labels from that same
 * in-memory configuration. Every public method is synchronized on the instance, and each save
 * writes a sibling .tmp file and then moves it over the real file.
 */
package dev.che1s.papistore;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class FieldConfigStore {
    private static final String FIELDS = "fields";
    private static final String PLACEHOLDER = "placeholder";
    private static final String DISPLAY_NAME = "display-name";
    private static final String ENGLISH = "en_us";
    private static final String CHINESE = "zh_cn";
    private final File file;
    private final File temporaryFile;
    private final Logger logger;
    /**
     * Stays null until loadOrCreate or put loads it; while it is null, getDisplayName returns the
     * bare column name.
     */
    private YamlConfiguration configuration;
    private static final String HEADER = "PAPIStore 字段配置 / PAPIStore field configuration.\nplaceholder 是 PAPI 表达式 / placeholder is the PAPI expression.\ndisplay-name 按语言保存查询备注名，例如 zh_cn、en_us、ja_jp。\ndisplay-name stores query labels by language, such as zh_cn, en_us, ja_jp.";
    private static final Map<String, PresetField> PRESETS = createPresets();
    public FieldConfigStore(File file,Logger logger){this.file=file;this.temporaryFile=new File(file.getParentFile(),file.getName()+".tmp");this.logger=logger;}
    public synchronized boolean exists(){return file.isFile();}
    public synchronized Map<String,String>loadOrCreate()throws IOException{
        // A missing file gets the header and every preset, is saved, and is then read back through
        // readFields, so the result is filtered the same way as a loaded file.
        if(!exists()){configuration=new YamlConfiguration();configuration.options().header(HEADER);ConfigurationSection fields=configuration.createSection(FIELDS);for(PresetField p:PRESETS.values())writeField(fields,p);saveAtomically();return readFields();}
        // Legacy normalization must come first, because the reserved-name check and ensurePresets
        // only see fields stored as sections. Without it, a flat preset value would be replaced by
        // the preset section instead of being migrated. normalizeLegacyFormat saves on its own,
        // and the later steps save again only if they changed something.
        configuration=YamlConfiguration.loadConfiguration(file);configuration.options().header(HEADER);normalizeLegacyFormat();boolean changed=enforceReservedNamePlaceholder();if(ensurePresets())changed=true;if(changed)saveAtomically();return readFields();
    }
    public synchronized boolean put(String column,String expression,String language,String displayName){
        // Setting name to anything but %player_name% is logged and overridden. Only the given
        // language's label is replaced, and other languages already stored for the column are
        // kept. An IOException is logged and reported as false, but the in-memory change stays.
        try{if(configuration==null)configuration=YamlConfiguration.loadConfiguration(file);ConfigurationSection section=fieldSection(column);if("name".equalsIgnoreCase(column)){if(expression!=null&&!"%player_name%".equalsIgnoreCase(expression.trim()))logger.warning("fields.name.placeholder is reserved and must stay %player_name%; restoring the default value");section.set(PLACEHOLDER,"%player_name%");}else section.set(PLACEHOLDER,expression);Map<String,String>displayNames=readDisplayNames(section,column);displayNames.put(normalizeLanguage(language),displayName);writeDisplayNames(section,displayNames);saveAtomically();return true;}catch(IOException e){logger.severe("Could not save fields.yml: "+e.getMessage());return false;}
    }
    /**
     * The language is normalized first, so zh-CN finds zh_cn. A missing language falls back to
     * en_us, and a blank or missing label falls back to the column name. A field still stored as a
     * flat value reads the top-level display-names entry instead.
     */
    public synchronized String getDisplayName(String column,String language){if(configuration==null)return column;Object raw=configuration.get(FIELDS+"."+column);if(!(raw instanceof ConfigurationSection))return normalize(configuration.getString("display-names."+column),column);Map<String,String>names=readDisplayNames(raw,column);String value=names.get(normalizeLanguage(language));if(value==null)value=names.get(ENGLISH);return normalize(value,column);}
    /**
     * Keys that fail SqlIdentifiers.isValidColumn are logged and skipped, and blank expressions
     * are dropped. Both the placeholder key of a section and a flat string value are accepted, and
     * name is appended with %player_name% when absent.
     */
    private Map<String,String>readFields(){Map<String,String>result=new LinkedHashMap<String,String>();ConfigurationSection section=configuration.getConfigurationSection(FIELDS);if(section!=null)for(String column:section.getKeys(false)){if(!SqlIdentifiers.isValidColumn(column)){logger.warning("Ignoring invalid field key in fields.yml: "+column);continue;}Object raw=section.get(column);String value=raw instanceof ConfigurationSection?((ConfigurationSection)raw).getString(PLACEHOLDER):raw instanceof String?(String)raw:null;if(value!=null&&!value.trim().isEmpty())result.put(column,value);}if(!result.containsKey("name"))result.put("name","%player_name%");return result;}
    /**
     * The file counts as legacy when a top-level display-names section exists, a field is a flat
     * value, or a field's display-name is a single string. Labels are gathered before both trees
     * are cleared, and fields is rebuilt from readFields, so invalid and blank entries disappear.
     * For example, fields.ping: %player_ping% with display-names.ping: Ping becomes
     * fields.ping.placeholder %player_ping% with display-name zh_cn and en_us both set to Ping.
     */
    private void normalizeLegacyFormat()throws IOException{ConfigurationSection fields=configuration.getConfigurationSection(FIELDS);if(fields==null)return;Map<String,String>values=readFields();Map<String,Map<String,String>>names=new LinkedHashMap<String,Map<String,String>>();boolean legacy=configuration.getConfigurationSection("display-names")!=null;for(String column:values.keySet()){Object raw=fields.get(column);names.put(column,readDisplayNames(raw,column));if(!(raw instanceof ConfigurationSection)){legacy=true;continue;}Object displayName=((ConfigurationSection)raw).get(DISPLAY_NAME);if(displayName!=null&&!(displayName instanceof ConfigurationSection))legacy=true;}if(!legacy)return;configuration.set(FIELDS,null);configuration.set("display-names",null);ConfigurationSection rebuilt=configuration.createSection(FIELDS);for(Map.Entry<String,String>e:values.entrySet()){ConfigurationSection section=rebuilt.createSection(e.getKey());section.set(PLACEHOLDER,e.getValue());writeDisplayNames(section,names.get(e.getKey()));}saveAtomically();}
    /**
     * Only fills gaps: a missing preset column is written whole, and an existing section gains
     * only the preset languages it lacks, so its placeholder and existing labels stay as they are.
     * Returns whether anything was added.
     */
    private boolean ensurePresets(){ConfigurationSection fields=configuration.getConfigurationSection(FIELDS);if(fields==null)fields=configuration.createSection(FIELDS);boolean changed=false;for(PresetField preset:PRESETS.values()){ConfigurationSection section=fields.getConfigurationSection(preset.column);if(section==null){writeField(fields,preset);changed=true;continue;}Map<String,String>names=readDisplayNames(section,preset.column);boolean sectionChanged=false;for(Map.Entry<String,String>name:preset.displayNames.entrySet())if(!names.containsKey(name.getKey())){names.put(name.getKey(),name.getValue());sectionChanged=true;}if(sectionChanged){writeDisplayNames(section,names);changed=true;}}return changed;}
    /**
     * Only a name field stored as a section is checked; the comparison trims and ignores case, so
     * %PLAYER_NAME% is left as it is.
     */
    private boolean enforceReservedNamePlaceholder(){ConfigurationSection fields=configuration.getConfigurationSection(FIELDS);if(fields==null)return false;ConfigurationSection name=fields.getConfigurationSection("name");if(name==null)return false;String expression=name.getString(PLACEHOLDER);if("%player_name%".equalsIgnoreCase(expression==null?"":expression.trim()))return false;logger.warning("fields.name.placeholder is reserved and must stay %player_name%; restoring the default value");name.set(PLACEHOLDER,"%player_name%");return true;}
    /**
     * A flat value under the column is cleared and replaced by an empty section, so callers can
     * always set keys on the result.
     */
    private ConfigurationSection fieldSection(String column){ConfigurationSection fields=configuration.getConfigurationSection(FIELDS);if(fields==null)fields=configuration.createSection(FIELDS);ConfigurationSection section=fields.getConfigurationSection(column);if(section==null){fields.set(column,null);section=fields.createSection(column);}return section;}
    /**
     * A display-name section yields one entry per non-blank language, with the keys normalized. A
     * single string, whether from the field or from the top-level display-names fallback for flat
     * fields, is copied to both zh_cn and en_us.
     */
    private Map<String,String>readDisplayNames(Object rawField,String column){Map<String,String>result=new LinkedHashMap<String,String>();Object raw=rawField instanceof ConfigurationSection?((ConfigurationSection)rawField).get(DISPLAY_NAME):configuration.getString("display-names."+column);if(raw instanceof ConfigurationSection){ConfigurationSection names=(ConfigurationSection)raw;for(String language:names.getKeys(false)){String value=names.getString(language);if(value!=null&&!value.trim().isEmpty())result.put(normalizeLanguage(language),value);}}else if(raw instanceof String){String value=(String)raw;result.put(CHINESE,value);result.put(ENGLISH,value);}return result;}

    private static void writeField(ConfigurationSection fields,PresetField preset){ConfigurationSection section=fields.createSection(preset.column);section.set(PLACEHOLDER,preset.expression);writeDisplayNames(section,preset.displayNames);}
    /**
     * The old display-name subtree is dropped before it is rebuilt, so languages missing from
     * names do not survive; an empty or null map removes display-name altogether.
     */
    private static void writeDisplayNames(ConfigurationSection section,Map<String,String>names){if(names==null||names.isEmpty()){section.set(DISPLAY_NAME,null);return;}section.set(DISPLAY_NAME,null);ConfigurationSection display=section.createSection(DISPLAY_NAME);for(Map.Entry<String,String>e:names.entrySet())display.set(e.getKey(),e.getValue());}
    private static String normalize(String value,String fallback){return value==null||value.trim().isEmpty()?fallback:value;}
    /**
     * Null becomes en_us; any other value is trimmed, lower-cased, and has its hyphens turned into
     * underscores, so " ZH-CN" becomes zh_cn.
     */
    private static String normalizeLanguage(String value){return value==null?ENGLISH:value.trim().toLowerCase(Locale.ROOT).replace('-','_');}

    /**
     * Insertion order here sets the order of the presets in a newly created file.
     */
    private static Map<String,PresetField>createPresets(){Map<String,PresetField>presets=new LinkedHashMap<String,PresetField>();addPreset(presets,"name","%player_name%","玩家名称","Player Name");addPreset(presets,"player_uuid","%player_uuid%","玩家UUID","Player UUID");addPreset(presets,"world","%player_world%","当前世界","Current World");addPreset(presets,"x","%player_x%","X坐标","X Coordinate");addPreset(presets,"y","%player_y%","Y坐标","Y Coordinate");addPreset(presets,"z","%player_z%","Z坐标","Z Coordinate");addPreset(presets,"ping","%player_ping%","延迟","Ping");return presets;}
    private static void addPreset(Map<String,PresetField>presets,String column,String expression,String chinese,String english){Map<String,String>names=new LinkedHashMap<String,String>();names.put(CHINESE,chinese);names.put(ENGLISH,english);presets.put(column,new PresetField(column,expression,names));}
    private static final class PresetField{private final String column;private final String expression;private final Map<String,String>displayNames;private PresetField(String column,String expression,Map<String,String>displayNames){this.column=column;this.expression=expression;this.displayNames=displayNames;}}
    /**
     * The move replaces the target atomically where the file system supports it, and otherwise
     * falls back to a plain replacing move; failures in save or move propagate as IOException.
     */
    private void saveAtomically()throws IOException{configuration.save(temporaryFile);try{Files.move(temporaryFile.toPath(),file.toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException e){Files.move(temporaryFile.toPath(),file.toPath(),StandardCopyOption.REPLACE_EXISTING);}}
}
