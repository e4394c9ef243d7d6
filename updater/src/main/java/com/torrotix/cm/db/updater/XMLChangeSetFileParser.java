/*
 * Reads one change-set XML file into an XMLChangeSet tree through JAXB. The unmarshaller is fed
 * from a namespace-aware SAX reader that has external general and parameter entities switched off.
 * Parser setup failures are rethrown as JAXBException, so callers handle a single exception type.
 */
package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.jaxb.XMLChangeSet;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLChangeSetFileParser {
    
    public XMLChangeSet parseChangeSet(File xmlFile) throws JAXBException {
        // The context is built from the mapped classes' package using this class's loader, so JAXB
        // finds them through that package's ObjectFactory.
        JAXBContext jaxbCtx = JAXBContext.newInstance(
                XMLChangeSet.class.getPackage().getName(), getClass().getClassLoader());
        Unmarshaller unmarshaller = jaxbCtx.createUnmarshaller();
        
        // parse without resolving external entities
        XMLReader reader;
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader = parserFactory.newSAXParser().getXMLReader();
        }
        catch (ParserConfigurationException | SAXException e) {
            throw new JAXBException(e);
        }
        // The file's URI serves as the system id, so the reader opens the file itself and resolves
        // relative references against it.
        SAXSource source = new SAXSource(reader, new InputSource(xmlFile.toURI().toString()));
        
        @SuppressWarnings("unchecked")
        JAXBElement<XMLChangeSet> tag = 
            (JAXBElement<XMLChangeSet>) unmarshaller.unmarshal(source);
        
        // The root comes back wrapped in a JAXBElement because of the change-set declaration, so
        // the value is unwrapped here.
        XMLChangeSet changeSet = tag.getValue();
        
        return changeSet;
    }
}
