-- MobileAPI.getLocalImgUrl / deleteLocalImg (LocalImgUtil) read and delete the local copies of uploaded files here
CREATE TABLE IF NOT EXISTS MOBILE_UPLOADFILE (UPLOADFILE_FILENAME TEXT PRIMARY KEY, UPLOADFILE_FILEPATH TEXT);
