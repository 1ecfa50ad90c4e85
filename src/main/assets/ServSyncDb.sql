CREATE TABLE IF NOT EXISTS "CountryList" ("CountryID" INTEGER NOT NULL PRIMARY KEY,"CountryName" TEXT NOT NULL,"ISO2" TEXT NOT NULL,"CountryCode" TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS "DestPrefix" ("Prefix" INTEGER NOT NULL PRIMARY KEY,"CountryID" INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS "AccessNumbers" ("ID" INTEGER NOT NULL PRIMARY KEY,"Location" TEXT NOT NULL,"State" TEXT NOT NULL,"Country" TEXT NOT NULL,"countryCode" TEXT NOT NULL,"StateName" TEXT);
INSERT INTO "CountryList" ("CountryID","CountryName","ISO2","CountryCode") VALUES
(13,'Australia','AU','61'),
(30,'Brazil','BR','55'),
(38,'Canada','CA','1'),
(73,'France','FR','33'),
(81,'Germany','DE','49'),
(99,'India','IN','91'),
(105,'Italy','IT','39'),
(138,'Mexico','MX','52'),
(176,'Russian Federation','RU','7'),
(195,'Spain','ES','34'),
(222,'United Kingdom','UK','44'),
(223,'United States','US','1');
INSERT INTO "DestPrefix" ("Prefix","CountryID") VALUES
(61,13),
(55,30),
(1204,38),(1250,38),(1403,38),(1416,38),(1514,38),(1604,38),(1613,38),(1647,38),(1705,38),(1780,38),(1902,38),(1905,38),
(33,73),
(49,81),
(91,99),
(39,105),
(52,138),
(7,176),
(34,195),
(44,222),
(1,223);
INSERT INTO "AccessNumbers" ("ID","Location","State","Country","countryCode","StateName") VALUES
(1,'New York','NY','US','1','New York'),
(2,'Los Angeles','CA','US','1','California'),
(3,'San Francisco','CA','US','1','California'),
(4,'Chicago','IL','US','1','Illinois'),
(5,'Toronto','ON','CA','1','Ontario'),
(6,'London','ENG','UK','44','England'),
(7,'Manchester','ENG','UK','44','England'),
(8,'Berlin','BE','DE','49','Berlin'),
(9,'Munich','BY','DE','49','Bavaria'),
(10,'Mumbai','MH','IN','91','Maharashtra'),
(11,'Delhi','DL','IN','91','Delhi');
