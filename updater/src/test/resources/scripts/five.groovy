def stmt = CONN.createStatement()
stmt.executeUpdate("INSERT INTO T VALUES (5, 'groovy file')")
stmt.close()
