/*
 * Turns the plugin configuration into an immutable description of either a MySQL or an SQLite
 * database, checking each value it reads and throwing IllegalArgumentException on the first bad
 * one. fromConfig picks the backend first, then fills only the fields that backend uses and leaves
 * the others null, zero or false. getJdbcUrl and getDriverClass derive connection details from
 * those fields, and the getters expose the rest.
 */
package dev.che1s.papistore;

import java.io.File;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

public final class DatabaseSettings {
    public enum Type { MYSQL, SQLITE }

    private final Type type; private final String address; private final int port; private final String database, table, user, password;
    private final boolean useSsl, allowPublicKeyRetrieval; private final int connectTimeoutMillis, socketTimeoutMillis; private final File sqliteFile;
    private DatabaseSettings(Type type,String address,int port,String database,String table,String user,String password,boolean useSsl,boolean allowPublicKeyRetrieval,int connectTimeoutMillis,int socketTimeoutMillis,File sqliteFile){this.type=type;this.address=address;this.port=port;this.database=database;this.table=table;this.user=user;this.password=password;this.useSsl=useSsl;this.allowPublicKeyRetrieval=allowPublicKeyRetrieval;this.connectTimeoutMillis=connectTimeoutMillis;this.socketTimeoutMillis=socketTimeoutMillis;this.sqliteFile=sqliteFile;}
    public static DatabaseSettings fromConfig(ConfigurationSection root,File dataFolder){return fromConfig(root,dataFolder,null);}
    /**
     * When forcedType is given, storage.type is never read, so even an invalid value there is
     * ignored; the two-argument overload passes null and so uses the configured type, which
     * defaults to mysql.
     */
    public static DatabaseSettings fromConfig(ConfigurationSection root,File dataFolder,Type forcedType){
        if(root==null)throw new IllegalArgumentException("Missing configuration");
        Type type;
        // Parsing trims and upper-cases with Locale.ROOT, so " sqlite " and "SQLite" both select
        // SQLITE; any other word is rethrown with a message naming the two allowed values.
        if(forcedType!=null)type=forcedType;
        else{String raw=root.getString("storage.type","mysql");try{type=Type.valueOf((raw==null?"MYSQL":raw.trim().toUpperCase(Locale.ROOT)));}
        catch(IllegalArgumentException e){throw new IllegalArgumentException("storage.type must be mysql or sqlite");}}
        // SQLite needs no storage.sqlite section: a missing section or key falls back to
        // papi_store.db and table papi_store. A relative file such as data/store.db is resolved
        // under dataFolder, an absolute one is kept, and the timeouts are fixed at 5000 and 10000
        // ms.
        if(type==Type.SQLITE){ConfigurationSection sqlite=root.getConfigurationSection("storage.sqlite");String file=sqlite==null?"papi_store.db":sqlite.getString("file","papi_store.db");String table=sqlite==null?"papi_store":sqlite.getString("table","papi_store");if(file==null||file.trim().isEmpty())throw new IllegalArgumentException("storage.sqlite.file cannot be empty");if(!SqlIdentifiers.isValidTable(table))throw new IllegalArgumentException("storage.sqlite.table must be a simple SQL identifier");File sqliteFile=new File(file.trim());if(!sqliteFile.isAbsolute())sqliteFile=new File(dataFolder,file.trim());return new DatabaseSettings(Type.SQLITE,null,0,null,table,null,null,false,false,5000,10000,sqliteFile.getAbsoluteFile());}
        ConfigurationSection mysql=root.getConfigurationSection("mysql");if(mysql==null)throw new IllegalArgumentException("Missing mysql configuration section");
        // address, database, table and user must be non-blank and are stored trimmed, while
        // password may be empty. Checks run in the order port, database name, table name, connect
        // timeout, socket timeout, so only the first failure is reported; connectTimeout must lie
        // in 1000-120000 ms and socketTimeout in 1000-300000 ms.
        String address=required(mysql,"address"),database=required(mysql,"database"),table=required(mysql,"table"),user=required(mysql,"user"),password=mysql.getString("password","");int port=mysql.getInt("port",3306);if(port<1||port>65535)throw new IllegalArgumentException("mysql.port must be between 1 and 65535");if(!SqlIdentifiers.isValidDatabase(database))throw new IllegalArgumentException("mysql.database contains unsupported characters");if(!SqlIdentifiers.isValidTable(table))throw new IllegalArgumentException("mysql.table must be a simple SQL identifier");int connectTimeoutMillis=mysql.getInt("connectTimeout",5000),socketTimeoutMillis=mysql.getInt("socketTimeout",10000);if(connectTimeoutMillis<1000||connectTimeoutMillis>120000)throw new IllegalArgumentException("mysql.connectTimeout must be 1000-120000 ms");if(socketTimeoutMillis<1000||socketTimeoutMillis>300000)throw new IllegalArgumentException("mysql.socketTimeout must be 1000-300000 ms");return new DatabaseSettings(Type.MYSQL,address,port,database,table,user,password,mysql.getBoolean("useSSL",false),mysql.getBoolean("allowPublicKeyRetrieval",false),connectTimeoutMillis,socketTimeoutMillis,null);}
    private static String required(ConfigurationSection section,String key){String value=section.getString(key);if(value==null||value.trim().isEmpty())throw new IllegalArgumentException("Missing mysql."+key);return value.trim();}
    public String getJdbcUrl(){if(type==Type.SQLITE)return"jdbc:sqlite:"+sqliteFile.getAbsolutePath();String host=address;if(host.indexOf(':')>=0&&!host.startsWith("["))host="["+host+"]";return"jdbc:mysql://"+host+":"+port+"/"+database;}
    public String getDriverClass(){return type==Type.SQLITE?"org.sqlite.JDBC":"com.mysql.cj.jdbc.Driver";}
    /**
     * In SQLite mode the MySQL-only getters return null or false, and getSqliteFile returns null
     * in MySQL mode.
     */
    public Type getType(){return type;} public boolean isSqlite(){return type==Type.SQLITE;} public File getSqliteFile(){return sqliteFile;} public String getDatabase(){return database;} public String getTable(){return table;} public String getUser(){return user;} public String getPassword(){return password;} public boolean isUseSsl(){return useSsl;} public boolean isAllowPublicKeyRetrieval(){return allowPublicKeyRetrieval;} public int getConnectTimeoutMillis(){return connectTimeoutMillis;} public int getSocketTimeoutMillis(){return socketTimeoutMillis;}
}
